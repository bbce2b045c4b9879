package pl.garlator.net2usb;

// Exception thrown when there is an error in the PL2303 driver.
public class PL2303Exception extends Exception {

    public PL2303Exception() { }
    public PL2303Exception (String msg) { super(msg); }

}
