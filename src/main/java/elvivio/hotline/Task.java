package elvivio.hotline;

import elvivio.utils.CommonDataType;

/**
 * A request waiting for its reply: the HTLC_HDR_* type it was sent with, and the container
 * its reply is put into.
 */
public class Task {
	int type;
	CommonDataType cdt;

	public Task(int type) {
		this.type = type;
		cdt = new CommonDataType();
	}

	public int getType() {
		return type;
	}

	public CommonDataType getCDT() {
		return cdt;
	}
}
