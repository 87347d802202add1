/*
 * Makes a name fit a short limit: slashes become underscores via TextUtils.findAndReplace, and a
 * result over 31 characters keeps its first and last 14 characters around "...", totalling 31; an
 * empty result returns the input unchanged.
 */
package elvivio.utils;

 public class FilenameQualifier { 

     public static String qualify(String s) {
	  String q;
	  q=s;
	  q=TextUtils.findAndReplace(q,"/","_");
	  DebuggerOutput.debug(new StringBuffer("FileQualifier: got file ").append(q).append(" (").append(q.length()).append(")").toString());
	  if (q.length()>31) { // shorten names longer than 31 characters
	    DebuggerOutput.debug(new StringBuffer("FileQualifier: ").append(q).append(" is too long.").toString());
	    q=q.substring(0,14)+"..."+q.substring(q.length()-14,q.length());
	  }
	  DebuggerOutput.debug(new StringBuffer("FileQualifier: the new filename is ").append(q).toString());
	  if (q.equals("")) return s; /* return original filename if blank */
	  else return q;
     }
  }
