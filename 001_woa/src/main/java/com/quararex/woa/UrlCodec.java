package com.quararex.woa;

/**
 * String helpers for request parameters. There is a character escaper, an encryption wrapper that
 * uses a key stored in a static field and set through setKey, and a case-insensitive name=value
 * extractor.
 */
public class UrlCodec {
	private static String encryptKey = "12345678901234567890";
	
	/**
	 * Only the listed characters are escaped, and the hex digits mix upper and lower case. All
	 * other characters, including non-ASCII ones, are copied as they are. A null str throws.
	 */
	public static String urlEncode(String str){
		StringBuffer sb = new StringBuffer();
		for(int cnt = 0; cnt < str.length(); cnt++){
			switch(str.charAt(cnt)){
			case '/':
				sb.append("%2F");
				break;
			case '=':
				sb.append("%3d");
				break;
			case '[':
				sb.append("%5b");
				break;
			case ']':
				sb.append("%5d");
				break;
			case '<':
				sb.append("%3c");
				break;
			case '>':
				sb.append("%3e");
				break;
			case '{':
				sb.append("%7b");
				break;
			case '}':
				sb.append("%7d");
				break;
			case '~':
				sb.append("%7e");
				break;
			case '#':
				sb.append("%23");
				break;
			case ' ':
				sb.append("%20");
				break;
			case '%':
				sb.append("%25");
				break;
			case '+':
				sb.append("%2b");
				break;
			case '&':
				sb.append("%26");
				break;
			case '\'':
				sb.append("%27");
				break;
			case '.':
				sb.append("%2E");
				break;
			case '^':
				sb.append("%5e");
				break;
			case '\\':
				sb.append("%5c");
				break;
			default:
				sb.append(str.charAt(cnt));
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Pads the key with a fixed filler and keeps the first 20 characters. A short key "abc"
	 * becomes "abc" followed by 17 filler characters, and a longer key is cut to 20. A null key
	 * becomes the text "null" plus filler.
	 */
	public static void setKey(String key){
		key = key + "12345678901234567890"; 
		encryptKey = key.substring(0, 20);
	}

	/**
	 * Encodes the text as GB2312 bytes, encrypts them with the current key and escapes the result.
	 * Any failure, including a null plaintext, returns null.
	 */
	public static String encrypt(String plaintext){
		try{
			Crypto crypto = new Crypto();
		    String crypted = crypto.encrypt(plaintext.getBytes("GB2312"), encryptKey);
		    return urlEncode(crypted);
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * The name is found case-insensitively, but the value is cut from the original string. For
	 * example, param "a=1&B=2", name "b" and separator "&" give start 6; no "&" or "\"}" follows,
	 * so the result is "2".
	 */
	public static String extractParam(String param, String name, String separator){
		/*提取目标字符串*/
		int index = param.toUpperCase().indexOf(name.toUpperCase() + "=");
		if(index < 0){
			return null;
		}else{
			int start = index + name.length() + 1;
			int end = param.indexOf(separator, start);
			if(end < 0){
				// When no separator follows, the value can also end at a closing quote and brace,
				// as in JSON text.
				end = param.indexOf("\"}", start);
			}
			if(end < 0){
				return param.substring(start);
			}else{
				return param.substring(start, end);
			}
		}
	}
}
