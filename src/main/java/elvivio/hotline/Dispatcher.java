/*
 * Handles one server transaction whose header has already been read: it logs the transaction id,
 * and if cdt reports no error, routes the header and its payload stream to the matching receive
 * method on the connection's hlr. Private chat invites and subjects are dropped. Unknown types are
 * only logged.
 */
package elvivio.hotline;

import java.io.DataInputStream;

import elvivio.utils.CommonDataType;
import elvivio.utils.DebuggerOutput;

class Dispatcher implements Runnable {
	HLProtocol.hx_hdr hdr;
	HLClientConnection hlc;
	DataInputStream din;
	CommonDataType cdt;

	public Dispatcher(HLClientConnection hlc, HLProtocol.hx_hdr hdr,
			DataInputStream din, CommonDataType cdt) {
		this.hdr = hdr;
		this.hlc = hlc;
		this.din = din;
		this.cdt = cdt;
	}
	public void run() {
		DebuggerOutput
				.clue("TASK",
						new StringBuffer("received hx_hdr for task [").append(
								hdr.trans).append("]").toString());
		// A nonzero status means an error was signaled, so the packet is logged and not
		// dispatched.
		if (cdt.getCDTStatus() != 0) {
			DebuggerOutput.debug(new StringBuffer("error signaled: ").append(
					cdt).toString());
		} else {
			DebuggerOutput.debug(new StringBuffer("packet: type: ").append(
					Integer.toHexString(hdr.type)).append(" len: ").append(
					hdr.len).toString());

			/*
			 * hand the packet to the receiver according to its header type
			 */
			switch (hdr.type) {
			// Case labels must be distinct constants, so each header type reaches exactly one
			// handler.
			case HLProtocol.HTLS_HDR_MSG:
				hlc.hlr.recvMessage(hdr, din);
				break;
			case HLProtocol.HTLS_HDR_USER_LEAVE:
				hlc.hlr.recvUserLeave(hdr, din);
				break;
			case HLProtocol.HTLS_HDR_USER_CHANGE:
				hlc.hlr.recvUserChange(hdr, din);
				break;
			case HLProtocol.HTLS_HDR_CHAT:
				hlc.hlr.recvChat(hdr, din);
				break;
			case HLProtocol.HTLS_HDR_AGREEMENT:
				hlc.hlr.recvAgreement(hdr, din);
				break;
			case HLProtocol.HTLS_HDR_NEWS_POST:
				hlc.hlr.recvNewsPost(hdr, din);
				break;
			case HLProtocol.HTLS_HDR_TASK:
				hlc.hlr.recvTask(hdr, din);
				break;
			case HLProtocol.HTLS_HDR_CHAT_INVITE:
			case HLProtocol.HTLS_HDR_CHAT_SUBJECT:
				// private chat packets are ignored
				break;
			// Unknown types are only logged, under the TASK tag.
			default:
				DebuggerOutput.clue("TASK", new StringBuffer(
						"unknown header type: ").append(
						Integer.toHexString(hdr.type)).append(" (len: ")
						.append(hdr.len).append(")").toString());
				break;
			}
		}
	}
}
