package app.archive;

import app.net.util.NetUtil;
import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TextUtil {


	/* Shifts the 64 bit value right depending on the magnitude of max
	 * and truncates the result to int.
	 * */
	public static int shrinkToInt(long value, long max){
		
		int bitsShift = 0;
		if (max > 0x80000000000000L)
			bitsShift = 32;
		else if (max > 0x800000000000L)
			bitsShift = 24;
		else if (max > 0x8000000000L)
			bitsShift = 16;
		else if (max > 0x80000000L)
			bitsShift = 8;
		
		return (int) (value>>>bitsShift);
	}
	

	/* Looking for zero byte in byte array and return its position found or -1.
	 */
	public static int indexOfZeroByte(byte[] data, int from, int len){
		if (data==null)
			return -1;
		int till = Math.min(len,data.length-from)+from;
		for (int at = from; at < till; at++){
			if (data[at]==0)
				return at;
		}
		return -1;
	}

	/* Escapes backslashes, tabs, line breaks (\r\n and \r become \n), double quotes and forward slashes.
	 */
	public static String escapeJsonString(String s) {
		if (s == null)
			return null;
		else
			return s
				.replaceAll("\\\\", "\\\\\\\\") // now backslashes
				.replaceAll("\t", "\\\\t") // now tabs
				.replaceAll("\r\n", "\n") // now just \n
				.replaceAll("\r", "\n") // now just \n
				.replaceAll("\n", "\\\\n") // replace backslash string "\n" to 'backslash n' 
				.replaceAll("\"", "\\\\\"") // now escaped double-quotes
				.replaceAll("/", "\\\\/") // now escaped forward slashes
				;
	}
	
	/* Replacing zeroes at the beginning by specified symbol.
	 */
	public static String replaceLeadingZeros(String s, char rc){
		
		StringBuffer result = new StringBuffer();
		int j=0;
		
		while (j < s.length() && '0' == s.charAt(j)){
			result.append(rc);
			j++;
		}

		if (j < s.length()){
			result.append(s.substring(j,s.length()));
		}

		return result.toString();
	}

	/* Same as standard substring function except 
	the string argument for null pointer return empty string but not null.
	 */
	public static String substringFrom(String s, int from){
		if (s==null)
			return "";
		
		if (from < 0 )
			from = 0;
		if (from > s.length())
			from = s.length();
		
		return s.substring(from);
	}

	/* Same as standard function substring except 
	the string argument for null pointer return empty string but not null.
	 */
	public static String substringRange(String s, int from, int till){
		if (s==null)
			return "";		
		if (from < 0 )
			from = 0;
		if (till < 0)
			till = 0;
		if (from > s.length())
			from = s.length();
		if (till > s.length())
			till = s.length();
		if (till < from)
			till = from;	
		return s.substring(from,till);
	}
	
	/* Inserts the separator (":" by default) after the second and fourth characters.
	 */
	public static String formatShortDate(String s, String sep){
		s = nonNullOrDefault(s, "",true); 
		if (sep == null)
			sep = ":";
		if (s.length() > 2) {
			String head = s.substring(0, 2) + sep;
			if (s.length() <= 4)
				s = head + s.substring(2,s.length());
			else
				s = head + s.substring(2,4) + sep + s.substring(4,s.length());
		}
		return s;
	}
	
	/* Formats yyyyMMdd with Korean year, month and day markers;
	 leading zeros of month and day become spaces.
	 */
	public static String formatKoreanDate(String s, String y, String m, String d){
		s = nonNullOrDefault(s,"",true);
		y = nonNullOrDefault(y,"년",true);
		m = nonNullOrDefault(m,"월",true);
		d = nonNullOrDefault(d,"일",true);
		if (s.length() > 4) {
			String head = s.substring(0, 4) + y;
			if (s.length() <= 6)
				s = head + s.substring(4,s.length());
			else
				s = head + replaceLeadingZeros(s.substring(4,6), ' ') + m
						+ replaceLeadingZeros(s.substring(6,s.length()), ' ') + d;
		}
		return s;
	}

	/* Encrypts the text to a hex string, or decrypts a hex string,
	 with the key and initial vector (the key when none is given).
	 */
	public static String cryptString(String plain, String key, String iv, boolean encrypt){
		 plain =  nonNullOrDefault(plain,"",false);  
		 key =  nonNullOrDefault(key,"",false);
		 iv =  nonNullOrDefault(iv,key,false);

		if (encrypt){
			byte[] data = null;
			byte[] dk = null;
			byte[] di = null;

			try{
				data = plain.getBytes("UTF-8");
				dk = key.getBytes("UTF-8");
				if (key.equals(iv))
					di = dk;
				else
					di = iv.getBytes("UTF-8");
			} catch(Exception ex){
				return "";
			}
			
			int code2Len = NetUtil.cipherValueMode(data.length, encrypt) & ((1<<24)-1);
			byte[] code = new byte[code2Len];
			
			int codeLen = NetUtil.encryptPacket(data, 0, data.length, code, 0, code.length, dk, dk.length, di, di.length, null, 0);
			if (codeLen < 0) codeLen = 0;
			
			plain = toHexString(code, 0, codeLen);
		}
		else {
			
			if (plain.isEmpty())
				return plain;
			
			byte[] dk = null;
			byte[] di = null;
			
			try{
				dk = key.getBytes("UTF-8");
				if (key.equals(iv))
					di = dk;
				else
					di = iv.getBytes("UTF-8");
			} catch(Exception ex){
				return "";
			}

			byte[] data = fromHexString(plain);
			int code2Len = NetUtil.cipherValueMode(data.length, encrypt) & ((1<<24)-1);
			byte[] code = new byte[code2Len];
			int codeLen = NetUtil.decryptPacket(data, 0, data.length, code, 0, code.length, dk, dk.length, di, di.length, null, 0);
			if (codeLen < 0) codeLen = 0;
			plain = new String(code, 0, codeLen, java.nio.charset.Charset.forName("UTF-8"));
		}
		return plain;
	}

	/* Returns the default value when the string is null or spells "null"/"NULL"
	 (optionally in brackets); trims the result if requested.
	 */
	public static String nonNullOrDefault(String s, String dflt, boolean trim){
		if (  (s == null) || s.trim().matches("[({\\[]*(NULL|null)[)}\\]]*") )
			s = dflt;
		if ( (s!=null) && trim)
			s = s.trim();
		return s;
	}
	
	
	/* Convert Java.util.Calendar instance to invariant string.
	If specified argument is null return current date time.
	the format is YYYYMMDDHHMMSS.
	 */
	public static String formatCalendar(Calendar cal){   
		StringBuffer result = new StringBuffer(16);
		if (cal == null)
			cal = new GregorianCalendar();
		padLeft(result, cal.get(Calendar.YEAR), 4, '0');
		padLeft(result, cal.get(Calendar.MONTH)+1, 2, '0');
		padLeft(result, cal.get(Calendar.DAY_OF_MONTH), 2, '0');
		padLeft(result, cal.get(Calendar.HOUR_OF_DAY), 2, '0');
		padLeft(result, cal.get(Calendar.MINUTE), 2, '0');
		padLeft(result, cal.get(Calendar.SECOND), 2, '0');
		return result.toString();
	}
	
	/* Parsing date string to java.util.Calendar instance.
	Accepts either 4..14 plain digits (yyyyMMddHHmmss, possibly cut short)
	or numbers separated by non digit intervals of 1..5 characters length.
	( year [[si] m [[si]] d [[si]] h [[si]] i [[si]] s ])
	Returns null for other input.
	 */
	
	public static Calendar parseCalendar(String s, TimeZone tz){
		
		Calendar result = null;
		
		int[] gocs = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
		Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

		if (s==null)
			return result;
		
		s = s.trim();
		
		if (s.matches("^[0-9]{4,14}")) {
			int i = 0;
			int [] fLengths = {4,2,2,2,2,2};
			result = new GregorianCalendar();
			result.clear();
			if (tz!=null) 
				result.setTimeZone(tz);
			for (int fi = 0; fi < gocs.length; fi++) {
				if (s.length() < i+fLengths[fi]) return result;
				if (Calendar.MONTH == gocs[fi]) {
					result.set(gocs[fi], Integer.parseInt(s.substring(i, i+fLengths[fi]))-1);
				} else {
					result.set(gocs[fi], Integer.parseInt(s.substring(i, i+fLengths[fi])));
				}
				i += fLengths[fi];
			}
		} else if (s.matches("^[0-9]{1,4}([^0-9]{1,5}[0-9]{1,2}){0,5}[^0-9]{0,5}")) {
			result = new GregorianCalendar();
			result.clear();
			if (tz!=null) 
				result.setTimeZone(tz);
			String[] commas = s.split("[^0-9]{1,5}"); 
			int i = 0;
			while (i < commas.length && i < gocs.length) {
				if (Calendar.MONTH == gocs[i]) {
					result.set(gocs[i], Integer.parseInt(commas[i])-1);
				} else {
					result.set(gocs[i], Integer.parseInt(commas[i]));
				}				
				i++;
			}
		}
		
		return result;
		
	}
	
	
	/* Pad specified argument value value by fill character to show
	particular number of digits.
	 */
	public static void padLeft(StringBuffer buff, long value, int digits, char with){
		String s = String.valueOf(value);
		int delta = s.length();
		if ( (digits > 0) && (delta < digits) ){
			for (int i = 0; i < digits - delta; i++)
				buff.append(with);
		}
		buff.append(s);
	}
	
	/* Parses the date string as UTC and formats it in the local time zone as "yyyyMMddHHmmss".
	*/
	public static String normalizeDateString(String s){
		String nS = null;
		Calendar cal = TextUtil.parseCalendar(s, TimeZone.getTimeZone("UTC"));
		if (cal != null){
			Calendar localCal = Calendar.getInstance();
			localCal.setTimeInMillis(cal.getTimeInMillis());
			nS = TextUtil.formatCalendar(localCal);
		}
		return nS;
	}
	
	/**
	 * Chopping first or last specified character from string if it does exists.
	 * @param source string argument.
	 * @param chop character to remove.
	 * @return source string without start or end character.
	 */
	public static String trimChar(String source, char chop){
		if (source==null || source.isEmpty())
			return "";
		
		int start = 0;
		int end = source.length() - 1;
		
		/* preference cutting first char */
		if (chop==source.charAt(0))
			start = 1;
		
		if ((end>0) && (chop==source.charAt(end)))
			end -=1;
		
		if (end < start)
			return "";
		
		return source.substring(start,end+1);
	}
	
	/** 
	 * rising numerical suffix to file basename (aba.txt->aba(12).txt)
	 */
	public static String appendIndexSuffix(String fname, int suffix){
		String result = fname;
		if (result != null){
			/* This extension separator and path separator positions in string */
			int extSep = result.lastIndexOf('.');
			int pathSep = result.lastIndexOf(java.io.File.separatorChar);
			/* Inserting suffix in base name of file. */
			if ( (extSep>=0) && (pathSep<=extSep) )
				result = result.substring(0,extSep)+"("+String.valueOf(suffix)+")"+result.substring(extSep);
			else 
				result = result + "("+ String.valueOf(suffix)+")";
		}
		return result;
	}

	/** 
	 * return defaultText instead of s parameter (null or empty).
	 */
	public static String defaultIfEmpty(String s, String defaultText){
		if ( (s==null) || (s.length()==0))
			return defaultText; 
		else 
			return s;
	}

	/**
	 * Encrypts or decrypts the text using the code as both key and initial vector.
	 */
	public static String cryptTextWithKey(String plainData, String code, boolean encrypt){
		return cryptString(plainData, code, null, encrypt); 
	}
	
	/** 
	 * Convert each byte to 2-digit code.
	 */
	public static String toHexString(byte[] data, int from, int count){
		if (data != null){
			StringBuilder builder = new StringBuilder();
			if (from < 0)
				from = 0;
			if (count < 0)
				count = data.length;
			int limit = from + count;
			if (limit > data.length)
				limit = from + (data.length - from);
			int up = 0, dn = 0;
			while (from < limit){
				up = ((int)data[from]>>4) & 0x0f;
				dn = (int)data[from] & 0x0f;
				if (up < 0x0a)
					up += (int)'0';
				else
					up += ((int)'a' - 0x0a);
				builder.append((char) up);
				if (dn < 0x0a)
					dn += (int)'0';
				else
					dn += ((int)'a' - 0x0a);
				builder.append((char) dn);
				from += 1;
			}
			return builder.toString();
		} else {
			return "";
		}
	}

	
	/** 
	 * Appending path1 + path2 if it's not ends or/and begins by nativeSeparator.
	 * */
	public static String joinPath(String path1, String path2){
		
		if (path2 == null){
			path2 = "";
		}
		
		if ( (path1==null) || path1.isEmpty() ){
			return path2;
		}
		
		/* FIRST CASE. path1 ALREADY ENDS WITH THE DELIMITER */
		if ( path1.endsWith(java.io.File.separator)){
			if ( !path2.isEmpty() ){
				if (!path2.startsWith(java.io.File.separator))
					path1 = path1 + path2;
				else 
					if ( path2.length() > 1)
						path1 += path2.substring(1);
			}
		}
		/* SECOND CASE. path1 HAS NO TRAILING DELIMITER */
		else {
			if ( path2.startsWith(java.io.File.separator))
				path1 = path1 + path2;
			else
				if (  !path2.isEmpty() )
					path1 = path1 + java.io.File.separator + path2;
		}

		return path1;
	}
	
	/** 
	 * Changing current file extension or adding it if it was specified and doesn't exist.
	 */
	public static String replaceExtension(String path, String extension, boolean add){
		if ( (path==null) || (path.isEmpty()))
			return "";
		if (  (extension != null)) {
			int extSep = path.lastIndexOf('.');
			if (extSep > 0 && extSep > path.lastIndexOf(java.io.File.separatorChar))
				path = path.substring(0, extSep+1).concat(extension);
			else if (add)
				path = path.concat(".").concat(extension);
		}
		return path;
	}

	
	 
	public static String[] splitEightChars(String s){
		if (s == null)
			return null;
		
		String[] result = new String[]{"",""};
		if (s.length() >= 8){
			result[0] = s.substring(0,8);
			if (s.length() > 8)
				result[1] = s.substring(8,s.length());
		}			
		return result;
	}

	/** 
	 * Returns the part of the string before the first null character.
	 */
	public static String stripAfterNull(String s){
		if (s == null)
			return null;
		int i = s.indexOf(0);
		if (i>=0)
			return s.substring(0,i);
		else
			return s;
	}

	/**
	 * Converting hexadecimal string to binary array. Characters that are not hex digits count as zero.
	 */
	public static byte[] fromHexString(String s){

		if ( (s==null) || (s.length()==0) )
			return EMPTY_BYTES;
		
		int dataLen = (s.length() + 1) / 2;
		byte[] data = new byte[dataLen];

		int i = 0;
		boolean high = true;
		for (int j = 0; j < s.length(); j++){
			int nextChar = s.charAt(j);
			byte fB = 0;
			if ((48 <= nextChar) && (nextChar <= 57)){
				fB = (byte)(nextChar-'0');
			}
			else if ((97 <= nextChar) && (nextChar <= 102)){
				fB = (byte)(nextChar-'a'+10);
			}
			else if ((65 <= nextChar) && (nextChar <= 70)){
				fB = (byte)(nextChar-'A'+10);
			}

			if (high) {
				data[i] = (byte) (fB<<4);
				high = false;
			}
			else {
				data[i] |= fB; 
				i+=1;
				high = true;
			}
		}
		return data;
	}

	static byte[] EMPTY_BYTES = new byte[]{};
	/**
	 * Permuted table of two-digit hexadecimal strings.
	 */
	public static String[] hexPairs = {
		"67","c6","69","73","51","ff","4a","ec","29","cd","ba","ab","f2","fb","e3","46",
		"7c","c2","54","f8","1b","e8","e7","8d","76","5a","2e","63","33","9f","c9","9a",
		"66","32","0d","b7","31","58","a3","25","5d","05","17","e9","5e","d4","b2","9b",
		"b4","11","0e","82","74","41","21","3d","dc","87","70","3e","a1","e1","fc","01",
		"7e","97","ea","6b","96","8f","38","5c","2a","b0","3b","af","3c","18","db","02",
		"1a","fe","43","fa","aa","3a","d1","e6","94","75","d8","be","61","89","f9","bb",
		"a8","99","0f","95","b1","eb","f1","b3","ef","f7","00","e5","ca","0b","cb","d0",
		"48","47","64","bd","1f","23","1e","1c","7b","c5","14","4b","79","24","9e","09",
		"ac","10","50","15","6f","22","19","7d","f5","7f","a4","13","b5","4e","98","e0",
		"4d","34","bc","5f","77","6c","86","2b","55","a2","04","d3","36","e2","f0","e4",
		"4f","49","fd","a9","08","8a","0a","d5","44","5b","f3","8e","4c","d7","2d","42",
		"06","c4","84","ad","de","30","f6","20","85","07","f4","b9","c3","d9","a0","78",
		"da","6a","53","90","57","ee","cf","60","d2","35","65","3f","62","80","a5","59",
		"8c","0c","c0","83","2f","27","16","93","b8","6d","b6","c1","c7","ed","12","45",
		"39","9d","ae","68","7a","a6","37","6e","03","28","8b","56","91","72","81","71",
		"ce","a7","bf","d6","92","dd","88","26","9c","52","c8","1d","2c","cc","df","40"  
	};

	/* 
	 * Byte substitution table. 
	 */
	public static short[] sBox = new short[]{
		106, 63, 79, 232, 154, 41, 176, 185, 164, 127, 166, 109, 209, 34, 50, 98,	
		129, 49, 222, 139, 122, 131, 214, 42, 77, 134, 80, 20, 119, 251, 118, 116,	
		183, 54, 133, 117, 125, 39, 247, 213, 233, 8, 72, 151, 252, 174, 26, 212,	
		181, 36, 33, 28, 145, 201, 156, 230, 70, 224, 85, 74, 76, 55, 59, 203, 255,	
		53, 175, 82, 168, 223, 15, 113, 112, 161, 6, 123, 172, 144, 141, 160, 130, 4,	
		249, 194, 18, 152, 235, 196, 37, 207, 25, 169, 71, 40, 44, 147, 199, 92, 204,	
		27, 114, 202, 32, 0, 227, 2, 193, 67, 149, 217, 231, 132, 58, 239, 237, 3, 52, 89, 24,	
		148, 191, 124, 228, 120, 16, 135, 64, 137, 205, 238, 51, 211, 178, 184, 150, 57,	
		246, 93, 165, 234, 208, 23, 171, 69, 195, 236, 244, 215, 88, 99, 68, 65, 142, 97,	
		31, 47, 248, 225, 126, 29, 190, 60, 153, 38, 138, 206, 229, 241, 96, 163, 84, 11,	
		128, 179, 226, 75, 73, 100, 46, 103, 48, 140, 218, 35, 216, 187, 10, 95, 146, 115,	
		91, 242, 210, 219, 17, 188, 177, 121, 1, 220, 250, 30, 108, 110, 253, 9, 240, 198,	
		111, 86, 200, 155, 45, 167, 243, 173, 90, 189, 192, 78, 56, 245, 180, 254, 143, 61,	
		157, 14, 159, 107, 87, 22, 21, 43, 66, 101, 7, 221, 197, 104, 158, 102, 12, 170,	
		186, 136, 182, 105, 19, 94, 83, 13, 62, 162, 81, 5
	};

	/*
	 * replace special characters \\, \t and \n. 
	 */
	public static String escapeControlChars(String s){
		if (s == null)
			return null;
		else
			return s
					.replaceAll("\\\\", "\\\\\\\\") // now backslashes
					.replaceAll("\\\t", "\\\\\t") // now tabs
					.replaceAll("\\\n", "\\\\\n"); // now new lines
	}

	/*
	 * replace the native path separator by '/'.
	 */
	public static String toUnixSeparators(String s){
		if (s != null && '/' != File.separatorChar)
			return s.replace(File.separatorChar, '/');
		return s;
	}

	/*
	 * replace '/' by the native path separator.
	 */
	public static String toNativeSeparators(String s){
		if (s != null && '/' != File.separatorChar)
			return s.replace('/', File.separatorChar);
		return s;
	}

	/*
	 * return string after the last path separator, or empty string if the path ends with it.
	 */
	public static String baseName(String s){
		if (s==null)
			return "";
		int endPathInx = s.lastIndexOf(java.io.File.separatorChar);
		if (endPathInx >= 0)
			if (endPathInx + 1 >= s.length())
				return "";
			else
				return s.substring(endPathInx + 1);
		else
			return s;
	}

	/*
	 * removing the path separator char if this char is last. 
	 */
	public static String removeTrailingSeparator(String s) {
		if (s==null)
			return null;
		int endPathInx = s.lastIndexOf(java.io.File.separatorChar);
		if (endPathInx >= 0)
			if (endPathInx + 1 == s.length())
				return s.substring(0, endPathInx);
			else
				return s;
		else
			return s;
	}

	/*
	 * parent path for given file path or empty string.
	 */
	public static String parentPath(String s) {
		if (s==null)
			return "";
		int endPathInx = s.lastIndexOf(java.io.File.separatorChar);
		if (endPathInx <= 0)
			return "";
		else {
			// when last char is separator
			if (endPathInx + 1 >= s.length()) {
				endPathInx = s.lastIndexOf(java.io.File.separatorChar, endPathInx - 1);
			}
			if (endPathInx < 0)
				return "";
			else 
				return s.substring(0, endPathInx);
		}
	}

	/* 
	 * returns text after the last dot as extension, or empty string if there is no dot or it is first.
	 */
	public static String fileExtension(String s) {
		if (s==null || s.isEmpty())
			return "";
		int inx = s.lastIndexOf('.');
		if (inx <= 0 || s.length()<=inx)
			return "";
		else 
			return s.substring(inx+1);
	}
	
}
