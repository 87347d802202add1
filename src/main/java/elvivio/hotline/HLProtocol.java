package elvivio.hotline;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The HLProtocol class keeps all the hotline protocol constants and structures<br>
 * <br>
 * About translated structures:<br>
 * <br>
 * 1.) char (or Character) is not used for protocol bytes, as Java defines chars as
 * 		2-byte-unicode-chars while Hotline uses 1-byte chars.<br>
 * <br><br>
 * 2.): short is used for 2-byte unsigned ints. But take care with that one, as short operators are converted by java to ints !<br>
 * <br><br>
 * 3.) int is used as the 4 byte type.
 * <br><br>
 * 4.) Multi-byte (int and short) values are NETWORK ORDERED.<br>
 * <br><br>
 * 5.) Byte arrays are used for raw data<br>
 * <br><br>
 */
public class HLProtocol {
    static final short HTRK_TCPPORT = 5498;
    static final short HTRK_UDPPORT = 5499;
    static final short HTLS_TCPPORT = 5500;
    static final short HTXF_TCPPORT = 5501;

    static final String HTLC_MAGIC = "TRTPHOTL\0\1\0\2";

    static final short HTLC_MAGIC_LEN = 12;

    static final String HTLS_MAGIC = "TRTP\0\0\0\0";

    static final short HTLS_MAGIC_LEN = 8;

    static final String HTRK_MAGIC = "HTRK\0\1";

    static final short HTRK_MAGIC_LEN = 6;

    static final String HTXF_MAGIC = "HTXF";

    static final short HTXF_MAGIC_LEN = 4;

    static final int HTXF_MAGIC_INT = 1213487174;

    static final short SIZEOF_HX_HDR = 22;
    static final short SIZEOF_HX_PROTO_HDR = 20;
    static final short SIZEOF_HX_DATA_HDR = 4;
    static final short SIZEOF_HX_SHORT_HDR = 6;
    static final short SIZEOF_HX_LONG_HDR = 8;
    static final short SIZEOF_HX_FILELIST_HDR = 24;
    static final short SIZEOF_HX_USERLIST_HDR = 12;

    /**
     * HL_HDR is a Hotline transaction headers
     */
    public class hx_hdr {
        /** 4B transaction type */
        public int type;
        /** 4B Transaction ID */
        public int trans;
        /** 4B flag */
        public int flag;
        /** 4B length field */
        public int len2;
        /** 4B length field */
        public int len;
        /** 2B number of data fields that follow */
        public short hc;

        public hx_hdr() {
        }

        public hx_hdr(DataInputStream din) throws IOException {
            read_hx(din);
        }

        public void read_hx(DataInputStream din) throws IOException {
            type = din.readInt();
            trans = din.readInt();
            flag = din.readInt();
            len2 = din.readInt();
            len = din.readInt();
            hc = din.readShort();
        }

        public void write(DataOutputStream dos) throws IOException {
            dos.writeInt(type);
            dos.writeInt(trans);
            dos.writeInt(flag);
            dos.writeInt(len2);
            dos.writeInt(len);
            dos.writeShort(hc);
            dos.flush();
        }
    }

    public class hx_short_hdr {
        public int type;
        public int len;
        public int num;

        public void write(DataOutputStream dos) throws IOException {
            dos.writeChar(type);
            dos.writeChar(len);
            dos.writeChar(num);
            dos.flush();
        }

    }

    /**
     * HL_DTA_HDR is a Hotline transaction data headers
     */
    public class hx_data_hdr implements Cloneable {

        /** the type of this chunk of data */
        public short type;

        /** data (optionnaly crypted) */
        public byte[] data;

        public hx_data_hdr() {
        }

        public hx_data_hdr(DataInputStream din) throws IOException {
            read_hx(din);
        }

        void read_hx(DataInputStream din) throws IOException {
            type = din.readShort();
            data = new byte[din.readChar()];
            din.readFully(data, 0, data.length);
        }

        public void write(DataOutputStream dos) throws IOException {
            dos.writeChar(type);
            dos.writeChar(data.length);
            dos.write(data, 0, data.length);
            dos.flush();
        }

        /**
         * reads a 2 or 4 byte integer, depending on the data length
         * 
         * @param input
         *            the stream to read from
         * @return the value read, 0 for other lengths
         */
        int getint(DataInputStream input) throws IOException {
            if (data.length == 2)
                return input.readShort();
            else if (data.length == 4)
                return input.readInt();
            else
                return 0;
        }

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    public class hx_userlist_hdr extends hx_data_hdr {
        /** server generated ref number */
        public short sock;

        /** client selected icon number */
        public short icon;

        /** chat/nick color */
        public short clr;

        /** length of user name */
        public short nlen;

        /** name (optionaly crypted) */
        public byte nick[];

        /**
         * @param dh
         */
        public hx_userlist_hdr(hx_data_hdr dh) throws IOException {
            super();
            read_hx(dh);
        }

        public hx_userlist_hdr() {
            super();
        }

        /**
         * takes a data_hdr and reads the data into the proper structure fields
         * 
         * @param dh
         *            the data_hdr to read from
         * @throws IOException
         *             if it fails
         */
        void read_hx(hx_data_hdr dh) throws IOException {
            ByteArrayInputStream bin = new ByteArrayInputStream(dh.data);
            DataInputStream din = new DataInputStream(bin);

            this.sock = din.readShort();
            this.icon = din.readShort();
            this.clr = din.readShort();
            this.nlen = din.readShort();

            if (this.nlen < 0 || this.nlen > din.available())
                throw new IOException("invalid nick length: " + this.nlen);

            nick = new byte[this.nlen];
            din.readFully(this.nick, 0, this.nlen);
            this.type = dh.type;
        }
    }

    public class hx_filelist_hdr extends hx_data_hdr implements Cloneable {

        public byte[] ftype; /* type */

        public byte[] fcreator; /* creator */

        public int fsize; /* size */

        public int unknown;

        public int fnamelen; /* name len */

        public byte[] fname; /* name (optionnaly crypted) */

        /**
         * @param dh
         */
        public hx_filelist_hdr(hx_data_hdr dh) throws IOException {
            super();
            this.ftype = new byte[4];
            this.fcreator = new byte[4];
            read_hx(dh);
        }

        /**
         * takes a data_hdr and reads the data into the proper structure fields
         * 
         * @param dh
         *            the data_hdr to read from
         * @throws IOException
         *             if it fails
         */
        void read_hx(hx_data_hdr dh) throws IOException {
            ByteArrayInputStream bin = new ByteArrayInputStream(dh.data);
            DataInputStream din = new DataInputStream(bin);

            din.read(this.ftype, 0, 4);
            din.read(this.fcreator, 0, 4);
            this.fsize = din.readInt();
            this.unknown = din.readInt();
            this.fnamelen = din.readInt();

            if (this.fnamelen < 0 || this.fnamelen > din.available())
                throw new IOException("invalid file name length: " + this.fnamelen);

            this.fname = new byte[this.fnamelen];

            din.readFully(this.fname, 0, this.fnamelen);

            this.type = dh.type;
        }

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    public class hx_file_hdr {
        public short enc; /* encoding script (utf + direction) */

        public byte len; /* string size */

        public byte name[]; /* filename (optionnaly crypted) */

        public void write(DataOutputStream dos) throws IOException {
            dos.writeShort(this.enc);
            dos.writeByte(len);
            dos.write(name, 0, name.length);
            dos.flush();
        }
    }

    /*
     * file transfer header, written as four ints
     */
    public class hx_xf_hdr {
        public int magic;

        public int ref;

        public int type;

        public int len;

        public void write(DataOutputStream dos) throws IOException {
            dos.writeInt(magic);
            dos.writeInt(ref);
            dos.writeInt(type);
            dos.writeInt(len);
            dos.flush();
        }
    }

    public class hx_trkr_hdr {
        public byte[] unknown;

        public short nservers; /* entries in list */

        public short pack;

        public hx_trkr_hdr(DataInputStream din) throws IOException {
            read_hx(din);
        }

        /**
         * reads the tracker header from the stream into the structure fields
         * 
         * @param din
         *            the stream to read from
         * @throws IOException
         *             if it fails
         */
        void read_hx(DataInputStream din) throws IOException {
            unknown = new byte[4];

            din.readFully(unknown, 0, 4);
            this.nservers = din.readShort();
            this.pack = din.readShort();
        }
    }

    public class hx_trkr_data {
        public int address; /* server's address */

        public short port; /* server's port */

        public short nusers; /* users on server #2B */

        public short unknown;

        public byte[] name; /* server's name */

        public byte desc[]; /* server's desc */

        public hx_trkr_data() {
        }

        public hx_trkr_data(DataInputStream din) throws IOException {
            read_hx(din);
        }

        /**
         * reads a tracker entry from the stream into the structure fields
         * 
         * @param din
         *            the stream to read from
         * @throws IOException
         *             if it fails
         */
        synchronized void read_hx(DataInputStream din) throws IOException {
            this.address = din.readInt();
            this.port = din.readShort();
            this.nusers = din.readShort();
            this.unknown = din.readShort();

            this.name = new byte[din.readUnsignedByte()];
            din.readFully(this.name, 0, this.name.length);

            this.desc = new byte[din.readUnsignedByte()];
            din.readFully(this.desc, 0, this.desc.length);
        }
        public String getAddress()
        {
            char[] b = int_to_char_array(this.address);
            return new StringBuffer(String.valueOf((int) b[0])).append(".").append((int) b[1])
                    .append(".").append((int) b[2]).append(".").append((int) b[3]).toString();
        }
    }

    public static char[] int_to_char_array(int l) {
        char[] b = new char[4];

        b[0] = (char) ((l >> 24) & 0xFF);
        b[1] = (char) ((l >> 16) & 0xFF);
        b[2] = (char) ((l >> 8) & 0xFF);
        b[3] = (char) (l & 0xFF);
        return (b);
    }
    
    public static byte[] int_to_byte_array(int l) {
        byte[] b = new byte[4];

        b[0] = (byte) ((l >> 24) & 0xFF);
        b[1] = (byte) ((l >> 16) & 0xFF);
        b[2] = (byte) ((l >> 8) & 0xFF);
        b[3] = (byte) (l & 0xFF);
        return (b);
    }
    public static byte[] short_to_byte_array(short l) {
        byte[] b = new byte[2];

        b[0] = (byte) ((l >> 8) & 0xFF);
        b[1] = (byte) (l & 0xFF);
        return (b);
    }
    public static byte[] char_to_byte_array(char l) {
        byte[] b = new byte[2];

        b[0] = (byte) ((l >> 8) & 0xFF);
        b[1] = (byte) (l & 0xFF);
        return (b);
    }
    public static int byte_array_to_int(byte[] b)
    {
        int i = 0;
        if(b.length == 4)
        {
		    i |= b[3] & 0xFF;
		    i |= (b[2] << 8) & 0xFF00;
		    i |= (b[1] << 16) & 0xFF0000;
		    i |= (b[0] << 24) & 0xFF000000;
		    return i;
        }
        else if(b.length == 2)
        {
		    short s = (short) (b[1] & 0xFF);
		    s |= (b[0] << 8) & 0xFF00;
		    return s;
        }
	    return 0;
    }

    /*
     * ////////////////////////////////////////////////////////// The following
     * are the transfer types negotiated by a client and server.
     */

    /** HOTLINE TRANSACTION TYPES (int) **/

    /*
     * change user info
     */
    static final int HTLC_HDR_USER_CHANGE = 304;

    /*
     * talk in chat mode
     */
    static final int HTLC_HDR_CHAT = 105;

    /*
     * log in to server
     */
    static final int HTLC_HDR_LOGIN = 107;

    /*
     * private message
     */
    static final int HTLC_HDR_MSG = 108;

    /*
     * send news message
     */
    static final int HTLC_HDR_NEWS_POST = 103;

    /*
     * get user info
     */
    static final int HTLC_HDR_USER_GETINFO = 303;

    /*
     * kick user
     */
    static final int HTLC_HDR_USER_KICK = 110;

    /*
     * file list
     */
    static final int HTLC_HDR_FILE_LIST = 200;

    /*
     * create a new user
     */
    static final int HTLC_HDR_USER_CREATE = 350;

    static final int HTLC_HDR_USER_OPEN = 352;

    static final int HTLC_HDR_FILE_GET = 202;

    static final int HTLC_HDR_FILE_PUT = 203;

    static final int HTLC_HDR_DIR_CREATE = 205;

    static final int HTLC_HDR_FILE_GETINFO = 206;

    static final int HTLC_HDR_USER_LIST = 300;
    
    static final int HTLC_HDR_NEWS_GET = 101;
    static final int HTLC_HDR_CHANGEFILEINFO = 207;

    static final int HTLC_HDR_FILE_DELETE = 204;
    static final int HTLC_HDR_MOVEFILE = 208;

    static final int HTLC_HDR_PRIVCHAT_CREATE = 112;
    static final int HTLC_HDR_PRIVCHAT_INVITE = 113;
    static final int HTLC_HDR_PRIVCHAT_DECLINE = 114;
    static final int HTLC_HDR_PRIVCHAT_ACCEPT = 115;
    static final int HTLC_HDR_PRIVCHAT_CLOSE = 116;

    static final int HTLC_HDR_PRIVCHAT_SUBJECT = 120;

    static final int HTLS_HDR_USERDISCONNECT = 302;

    /*
     * ///////////////////////////////////////////////////////////// /
     * client-server Transaction data types
     */
    static final short HTLC_DATA_ICON = 104;

    static final short HTLC_DATA_NICK = 102;

    static final short HTLC_DATA_OPTION = 109;

    static final short HTLC_DATA_LOGIN = 105;

    static final short HTLC_DATA_PASSWORD = 106;

    static final short HTLC_DATA_SOCKET = 103;

    static final short HTLC_DATA_CHAT = 101;

    static final short HTLC_DATA_MSG = 101;

    static final short HTLC_DATA_NEWS_POST = 101;

    static final short HTLC_DATA_LISTDIR = 0xCA; /*
                                                     * this is a listing of
                                                     * files in the directory.
                                                     */

    static final short HTLC_DATA_FILE = 201;

    static final short HTLC_DATA_DIR = 0xCA;

    static final short HTLC_DATA_RFLT = 0xCB; /*
                                               * rsrc/data fork sizes when
                                               * resuming from a half-completed
                                               * file.
                                               */

    static final short HTLC_DATA_XFERSIZE = 108;

    static final short HTLC_DATA_BAN = 113;

    static final short HTLC_DATA_CHAT_REF = 114;

    static final short HTLC_DATA_CHAT_SUBJECT = 115;

    static final short HTLC_DATA_FILE_RENAME = 211;

    static final short HTLC_DATA_DIR_RENAME = 212;

    /*
     * //////////////////////////////////////////////////////////////// /
     * server-client transfer types, only received by the client
     */

    /** user left */
    static final int HTLS_HDR_USER_LEAVE = 302;

    /** user info changed */
    static final int HTLS_HDR_USER_CHANGE = 301;

    /* server launches a new task */
    static final int HTLS_HDR_TASK = 0x00010000;

    /** news */
    static final int HTLS_HDR_NEWS_POST = 102;

    /** msg from client */
    static final int HTLS_HDR_MSG = 104;

    /** chat message */
    static final int HTLS_HDR_CHAT = 106;

    /* agreement from server */
    static final int HTLS_HDR_AGREEMENT = 109;

    static final int HTLS_HDR_POLITEQUIT = 111;

    static final int HTLS_HDR_CHAT_INVITE = 113;

    static final int HTLS_HDR_CHAT_USER_CHANGE = 117;

    static final int HTLS_HDR_CHAT_USER_LEAVE = 118;

    static final int HTLS_HDR_CHAT_SUBJECT = 119;

    /*
     * ///////////////////////////////////////////////////////////////// /
     * Server->client data types (IN data structure)
     */
    static final short HTLS_DATA_SOCKET = 103;

    static final short HTLS_DATA_TASKERROR = 100;

    static final short HTLS_DATA_OPTION = 109;

    /** icon */
    static final short HTLS_DATA_ICON = 104;

    /** color */
    static final short HTLS_DATA_COLOUR = 112;

    /** nick (can be crypted) */
    static final short HTLS_DATA_NICK = 102;

    /* user list */
    static final short HTLS_DATA_USER_LIST = 300;

    /** news (news data) */
    static final short HTLS_DATA_NEWS = 101;

    /** agreement (msg data) */
    static final short HTLS_DATA_AGREEMENT = 101;

    /** info (msg data) */
    static final short HTLS_DATA_USER_INFO = 101;

    /** chat (chat data) */
    static final short HTLS_DATA_CHAT = 101;

    /** msg from user (msg data) */
    static final short HTLS_DATA_MSG = 101;

    /* the file list */
    static final short HTLS_DATA_FILE_LIST = 200;

    /* file icon */
    static final short HTLS_DATA_FILE_ICON = 213;

    /** file type */
    static final short HTLS_DATA_FILE_TYPE = 205;

    /** file creator */
    static final short HTLS_DATA_FILE_CREATOR = 206;

    /** file size */
    static final short HTLS_DATA_FILE_SIZE = 207;

    /** name (can be crypted) */
    static final short HTLS_DATA_FILE_NAME = 201;

    /** comments */
    static final short HTLS_DATA_FILE_COMMENT = 210;

    static final short HTLS_DATA_HTXF_REF = 107;

    /* the size of the file being downloaded (int) */
    static final short HTLS_DATA_HTXF_SIZE = 108;

    static final short HTLS_DATA_CHAT_REF = 114;

    static final short HTLS_DATA_CHAT_SUBJECT = 115; /*
                                                         * subject (optionaly
                                                         * crypted)
                                                         */

    public static class byteSwapper {
        /**
         * reverse byte order of an int
         */
        public static int htonl(int l) {
            int fir = htons((short) ((l >> 16) & 0xFFFF)) & 0xFFFF;
            int sec = htons((short) (l & 0xFFFF));
            return fir | (sec << 16);
        }

        /**
         * reverse byte order
         */
        public static short htons(short s) {
            int fir = ((s >> 8) & 0xFF);
            int sec = (s & 0xFF);
            return (short) ((fir | (sec << 8)) & 0xFFFF);
        }
    }
}
