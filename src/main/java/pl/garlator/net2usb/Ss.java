/*
 * Static helpers for building and parsing framed device command strings.
 * przygotuj_prosta_sekwencje and przygotuj_kontrolna_sekwencje wrap text between ESC P and ESC \,
 * and the second also adds an XOR checksum. trimResponseSequence, remove_control_data and getBits
 * pick replies apart after removing every "1`" pair. The class also holds shared command constants
 * and small utilities for logging, rounding, accent removal and timestamps. log depends on the
 * adblogging flag in VolotileGlobals.
 */
package pl.garlator.net2usb;

import android.util.Log;

import java.text.Normalizer;
import java.util.Calendar;
import java.util.regex.Pattern;

public class Ss {
	private static final String LOGTAG = "Net2usb.Ss";
	public static String server_address="http://updates.example/";
    public static int lite_version_limit=10;
    public static int version=1;
    public static String version_token="1#R";  //note byte: R=82
    public static String cashiering_info_seq="1#s";
    public static String bill_start_seq="0$h83";
    public static String bill_cancel_seq="0$e8E";
    public static String error_handling_manual="0#e89";
    public static String version_seq="#v";
    public static String paper_5="5#l";
    /**
     * Kept as one-byte arrays, the form concat_arrays takes.
     */
    public static byte []ENQ={0x5};
    public static byte []DLE={0x10};

    /**
     * Takes the first byte of the reply after "1`" removal, in the default charset, and returns
     * its eight bits with the least significant first. It does so only when that byte is 112..119
     * for "dle" or 97..111 for "enq"; otherwise, or for an empty reply, it returns null. Example:
     * byte 113 gives [1,0,0,0,1,1,1,0].
     */
    public int[] getBits(String x_orgin, String control_code)
    {
    	x_orgin=remove_control_data(x_orgin);
    	if(x_orgin!=null && !x_orgin.equals(""))
    	{
    	int dleb[] = new int[8];
    	int dlei=x_orgin.getBytes()[0];
    	// && binds tighter than ||, so each range is paired only with its own control_code.
    	if((dlei>111 && dlei < 120 && control_code.equals("dle")) || dlei>96 && dlei < 112 && control_code.equals("enq"))
			{
			for(int i=0;i<8;i++)
				{
				if((dlei & 1<<i)>0) {dleb[i]=1;}
				else {dleb[i]=0;}
				}
			return dleb;
			}
    	}
    	return null;
    }
    
	/**
	 * Returns the text after the first stripSequence up to ESC \, trimmed; a missing terminator,
	 * or one right at the start, means the rest of the string is taken; no stripSequence gives "".
	 */
	static String trimResponseSequence(String x, String stripSequence)
	{
		String rr="";
		byte [] ESC={0x1B, 0x5c};
		String escs=new String(ESC);
		// Markers are removed before searching, so they neither hide nor shift the match. Example:
		// "ID#vABC" followed by ESC \ with "#v" gives "ABC".
		x=x.replaceAll("1`","");
		int r=x.indexOf(stripSequence);
		if(r==-1) {return rr;}
		try {rr=x.substring(r+stripSequence.length(),x.length());
		int resp_sequence_end_position=rr.indexOf(escs);
		// A terminator at position 0 is treated as absent, so the whole remainder is kept rather
		// than an empty string.
		if(resp_sequence_end_position==-1 || resp_sequence_end_position==0) { resp_sequence_end_position=rr.length();}
		rr=rr.substring(0, resp_sequence_end_position).trim();
		}catch(Exception e){e.printStackTrace();}
		return rr;
	}
	
	 static void log (String tag, String msg)
	{
		// Messages reach logcat only while adblogging is on; it defaults to true in
		// VolotileGlobals.
		if(VolotileGlobals.getInstance().get_adblogging())
		{
		Log.i(tag, msg);
		}
	}
	 
	/**
	 * XORs every byte into a running value seeded with 0xff and returns it as lowercase hex with
	 * no padding. Example: "ab" (0x61, 0x62) gives 0xff^0x61=0x9e, then 0x9e^0x62=0xfc, so "fc".
	 * Bytes of 0x80 and up are sign-extended before the XOR, so such input can yield eight hex
	 * digits.
	 */
	public static String wylicz_sume_kontrolna(byte [] data)
	{
		int temp=0xff;
		// stays 0 for empty data
		int result=0;
		for(int i=0;i<data.length;i++)
		{
			temp=temp ^ data[i];
			result=temp;
		}
		return Integer.toHexString(result);
	}
	
	/**
	 * Frames the text's default-charset bytes as ESC P, text, ESC \, with no checksum.
	 */
	public static byte[] przygotuj_prosta_sekwencje(String sekwencja) 
	{
		byte []s=sekwencja.getBytes();
		byte[] ESC={0x1B,0x50};
		byte[] koniec={0x1B,0x5C};
		return concat_arrays(ESC, s, koniec);
	}
	
	/**
	 * Same framing as przygotuj_prosta_sekwencje, with the checksum's hex text placed between the
	 * data and ESC \. For "ab" the frame is ESC P a b f c ESC \.
	 */
	public static byte[] przygotuj_kontrolna_sekwencje(String sekwencja) 
	{
		byte []s=sekwencja.getBytes();
		String suma=wylicz_sume_kontrolna(s);
		byte[] ESC={0x1B,0x50};
		byte[] koniec={0x1B,0x5C};
		return concat_arrays(ESC, s,  suma.getBytes(), koniec);
	}
	
	/**
	 * Sizes the result from all argument lengths first, then copies the arguments back to back in
	 * order; no arguments gives an empty array.
	 */
	static byte[] concat_arrays(byte[]...arguments)
	{
		int laenge=0;
		for(int i=0;i<arguments.length;i++)
		{
			laenge=laenge+arguments[i].length;
		}
		byte[]temp=new byte[laenge];
		int marker=0;
		for(int i=0;i<arguments.length;i++)
		{
			System.arraycopy(arguments[i],0,temp, marker,arguments[i].length);
			marker=marker+arguments[i].length;
		}
		return temp;
	}
	
	/**
	 * True only if a dot appears after the first character: "1.5" is true, while ".5" and "1,5"
	 * are false.
	 */
	static boolean isFloat(String t)
	{
		boolean r=false;
		if(t.indexOf(".")>0) { r=true; }
		return r;
	}
	
	/**
	 * NFD splits accented letters into a base letter plus combining marks, which the pattern then
	 * deletes, so "é" becomes "e".
	 */
	public static String deAccent(String str) {
	    String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD); 
	    Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
	    return pattern.matcher(nfdNormalizedString).replaceAll("");
	}
	
	
	/**
	 * Makes raw traffic readable in logs: ESC and CR become visible tags, and each backslash is
	 * followed by a line feed, so every ESC \ terminator ends a log line.
	 */
	public static String prepareToLog(String str)
	{
		byte[]  esc={0x1b};
		byte[]  cr={0x0d};
		byte[]  lf={0x0a};
		String escStr = new String(esc);
		String crStr = new String(cr);
		String lfStr = new String(lf);
		str=str.replace(escStr, "<ESC>");
		str=str.replace(crStr, "<CR>");
		str=str.replace("\\", "\\"+lfStr);
		return str;
	}
	
	public String remove_control_data(String x)
	{
		// Removes every "1`" pair; the pattern has no regex metacharacters, so it matches
		// literally.
		x=x.replaceAll("1`","");
		return x;
	}
	
	public boolean findToken(String receivedData, String token) {

		boolean rr=false;
		int r=receivedData.indexOf(token);
		if(r!=-1) {
				rr=true;
		}
		return rr;
	}
	
	/**
	 * Math.round(float) gives an int and rounds halves upward: 2.5 becomes 3 and -2.5 becomes -2.
	 */
	public static float round_0d(float d)
	{
	    return (float)(Math.round(d*1) / 1.0);
	}
	
	/**
	 * Scales by 100 before rounding, so 1.234 becomes 123 and then 1.23. Values whose scaled form
	 * passes the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
	 */
	public static float round_2d(float d)
	{
	    return (float)(Math.round(d*100) / 100.0);
	}
	
	/**
	 * Builds a local-time stamp: date only when d is 0, and date plus time for any other value.
	 * Every field except the year is padded to two digits.
	 */
	public static String getDateTInString(int d)
	{
		 // Get Current Date Time
		Calendar locCal = Calendar.getInstance();
        int year = locCal.get(Calendar.YEAR);
        int monthOfYear = locCal.get(Calendar.MONTH);
        int dayOfMonth = locCal.get(Calendar.DAY_OF_MONTH);
        int hour= locCal.get(Calendar.HOUR_OF_DAY);
        int minute= locCal.get(Calendar.MINUTE);
        int second= locCal.get(Calendar.SECOND); 
        
        // Calendar months count from 0, hence the +1 here and in the padding test; month index 2
        // prints as "03".
        String mn=String.valueOf(monthOfYear+1);
        String dm=String.valueOf(dayOfMonth);
        String hn=String.valueOf(hour);
        String mnu=String.valueOf(minute);
        String sec=String.valueOf(second);

        if(monthOfYear+1<10){ mn=String.valueOf("0"+String.valueOf(monthOfYear+1)); }
        if(dayOfMonth<10){ dm=String.valueOf("0"+String.valueOf(dayOfMonth)); }
        if(hour<10){ hn=String.valueOf("0"+String.valueOf(hour)); }
        if(minute<10){ mnu=String.valueOf("0"+String.valueOf(minute)); }
        if(second<10){ sec=String.valueOf("0"+String.valueOf(second)); }

        if(d==0)
        {
        return String.valueOf(year)+"-"+String.valueOf(mn)+"-"+String.valueOf(dm);
        }
        else
        {
        return String.valueOf(year)+"-"+String.valueOf(mn)+"-"+String.valueOf(dm)+
        		" "+String.valueOf(hn)+":"+String.valueOf(mnu)+":"+String.valueOf(sec);
        }
	}
	
}
