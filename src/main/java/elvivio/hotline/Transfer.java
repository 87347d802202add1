package elvivio.hotline;

import java.io.File;

import elvivio.utils.Meterable;

class Transfer {
    /* Remote and local information is different. */
    public String remote; /* remote file */
    public File local; /* local file to be transfered */
    public int remote_data_size; /* total size of data in file */
    public int remote_rsrc_size; /* total size of rsrc */
    public int local_data_size; /* size of local data file when resuming */
    public int local_rsrc_size; /* idem for rsrc file */
    public Meterable meter; /* meter to fill while downloading */
}
