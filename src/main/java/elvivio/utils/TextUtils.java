package elvivio.utils;

import java.util.StringTokenizer;

/** A collection of string helpers.
 */
public class TextUtils {

     /** Returns the string padded with blanks to one more than width, or the
         original string object if it's already longer than width.
      */
     public static String pad(String input, int width) {
     	 String a = input;
     	 if (input.length()<=width) {
     	 	// Adds width - length + 1 blanks, so "ab" at width 4 becomes "ab" followed by three
     	 	// blanks.
     	 	for (int i=width-input.length();i>=0;i--) {
     	 		a +=  " ";
     	 	}
     	 	return a;
     	 };
     	 return a;
     }

     /** Quick and dirty find and replace functionality.
	    Every run of characters from find is replaced by replace.
      */
     public static String findAndReplace(String src,String find,String replace) {
     	 // find is a set of delimiter characters, and leading or trailing ones are dropped, so
     	 // "/a//b/" gives "a_b".
     	 StringTokenizer toke=new StringTokenizer(src,find);
     	 String out="";
     	 while (toke.hasMoreElements()) {
     	 	out+=toke.nextElement();
     	 	if (toke.hasMoreElements()) out+=replace;
     	 }
     	 return out;
     }	
     
}
