/*
 * Runs a network speed test over one WebSocket connection, reading client frames and building
 * server frames by hand. The constructor starts a listener thread that reads frames until the
 * shared test state leaves ST_RUNNING, then closes the client. A short command in a final frame
 * picks the test. A 36–49 byte "*Download*" frame starts a second thread that sends one
 * random-filled frame repeatedly for m_iSend ms and then "*stop*". A 10-byte frame starts counting
 * upload frames until a 6-byte frame arrives or the deadline passes, and the totals are then sent
 * back. Both threads write to the same buffered output stream and share the state fields.
 */
package priravik.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class WebSocketProcessor implements Runnable {

	private MySpeedClient m_myspeedclient;
	private BufferedInputStream m_bin;
	private BufferedOutputStream m_bout;
	private Thread m_lthread; // listener Thread
	private Thread m_dthread; // download Thread

	private static final int ST_GETSTATE = -1;
	private static final int ST_COMPLETE = 1;
	private static final int ST_RUNNING = 0;
	private static final int ST_FAILED = 2;

	private static final int ST_HEAD = 10;
	private static final int ST_DOWNLOAD = 1;
	private static final int ST_UPLOAD = 2;
	private static final int ST_UPSTATS = 3;
	private static final int ST_CLOSE = 4;

	/**
	 * Download payload size in bytes, set from the b parameter and limited to ST_BufSz.
	 */
	private int m_iByte;
	/**
	 * Download duration and upload window in milliseconds, from the s parameter.
	 */
	private int m_iSend;
	/**
	 * Number of leading upload frames not counted, from the i parameter.
	 */
	private int m_iIgnore;
	private int m_iWins;
	private int m_iBufs;

	/**
	 * Read by the listener loop through Running; leaving ST_RUNNING ends the loop.
	 */
	private int ST_nTest_State = ST_RUNNING;
	private int ST_nTotalBytes = 0;
	private int ST_nCountTotal = 0;
	private int ST_nIgnoreCount = 0;
	private int ST_BufSz = 1310700;
	private int ST_nTrainSize;
	private long ST_uploadstart = 0;
	private long ST_uploadend = 0;
	private long ST_uploadfinish = 0;
	/**
	 * Holds the current incoming frame: header from offset 0 and payload from GetDataStart().
	 */
	private byte[] ST_Buffer = new byte[ST_BufSz];

	private boolean m_DownLoadrunning = false;
	private boolean m_UpLoadrunning = false;

	public WebSocketProcessor(MySpeedClient c, InputStream i, OutputStream o) {

		m_myspeedclient = c;
		m_bin = new BufferedInputStream(i);
		m_bout = new BufferedOutputStream(o);
		m_lthread = new Thread(this, "MCS-WebSocketProcessorListener");
		m_lthread.start();

	}

	private void write(byte[] b, int l) throws IOException {

		m_bout.write(b, 0, l);

	}

	public void flushOutput() {

		try {
			m_bout.flush();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds an unmasked frame with FIN set. For example, a 200-byte message gives b[1]=126, two
	 * length bytes 0x00 0xC8 and the payload at offset 4, 204 bytes in all. Returns the bytes
	 * written, or 0 after a write failure that marks the test failed.
	 */
	private int doWebSocketSendData(int opc, byte[] msg) {
		int i;
		int j;
		int msgptr = 0;
		int leng = msg.length;
		byte[] b = new byte[(msg.length + 2 + 2 + 4 + 8 + 8)];
		b[0] = (byte) (0x80 | (opc & 0xf));

		// Payloads over 65533 bytes use the 8-byte length form and those over 125 use the 2-byte
		// form; otherwise the length fits in b[1].
		if (leng > 65533) {
			msgptr = 8;
			b[1] = (byte) 127;
		} else if (leng > 125) {
			msgptr = 2;
			b[1] = (byte) 126;
		} else
			b[1] = (byte) leng;

		if (msgptr > 0) {
			int tv = leng;

			// The extended length is written big-endian after the first two header bytes.
			for (i = msgptr - 1; i >= 0; i--) {
				b[2 + i] = (byte) (tv & 255);
				tv = tv >> 8;
			}
		}
		if (leng > 0) {
			// Skips the two fixed header bytes, so the payload follows any extended length.
			msgptr += 2;
			for (i = 0; i < leng; i++)
				b[msgptr + i] = msg[i];
		}
		leng += msgptr;

		try {
			write(b, leng);
			flushOutput();
			return leng;
		} catch (Exception e) {
			Boot.appLog("doWebSocketSendData e:" + e.getMessage(), 3801, 10);
			Stop_Test(ST_FAILED);
			return 0;
		}
	}

	/**
	 * Reads one frame header and handles the frame by opcode. Data frames are read fully; close,
	 * ping and pong frames have their payload skipped or are answered.
	 */
	private void doReadWebSocket() {
		int i = 0;
		try {

			// the first two bytes tell how long the rest of the header is
			i = m_bin.readNBytes(ST_Buffer, 0, 2);
			if (i == 2)
				i += m_bin.readNBytes(ST_Buffer, 2, GetDataStart() - 2);
			if (i < 2 || i < GetDataStart()) {
				// connection closed by the peer
				Stop_Test(ST_FAILED);
				return;
			}
			switch (GetOpCode()) {

			case 0:
			case 1:
				Process_Data(i);
				break;
			// The close reply is sent before the state changes, and the client is closed here as
			// well as after the listener loop ends.
			case 8:
				doWebSocketSendData(8, ("*closereceived*\r\n").getBytes("UTF-8"));
				Stop_Test(ST_CLOSE);
				m_myspeedclient.closeSocketAndRemoveClient();
				break;
			case 10:
				// Pong received
				m_bin.skipNBytes(GetDataLength());
				break;
			case 9:
				// Ping Received
				m_bin.skipNBytes(GetDataLength());
				// Answers a ping with a pong (opcode 10).
				doWebSocketSendData(10, ("*PingReceived*\r\n").getBytes("UTF-8"));
				break;
			default:
				m_bin.skipNBytes(GetDataLength());

			}
		} catch (Exception e) {
			Boot.appLog("doReadWebSocket exception:" + e.getMessage(), 3802, 10);
			Stop_Test(ST_FAILED);
		}

	}

	/**
	 * i is the number of header bytes already in ST_Buffer; the payload is read after them until
	 * the frame is complete.
	 */
	private void Process_Data(int i) {
		try {
			int j = i;
			ST_nTrainSize = GetDataLength();
			i = ST_nTrainSize + GetDataStart();
			while (j < i) {
				int n = m_bin.read(ST_Buffer, j, i - j);
				if (n < 0) {
					// connection closed mid-frame
					Stop_Test(ST_FAILED);
					return;
				}
				j += n;
			}
			// Commands are acted on only in a final (FIN) frame; the payload length selects the
			// command.
			if (TrainComplete()) {
				// Upload ends on a 6-byte frame or once the upload deadline has passed, and the
				// totals are sent before the state changes to complete.
				if (m_UpLoadrunning
						&& ((ST_nTrainSize == 6) || (System
								.currentTimeMillis() > ST_uploadfinish))) {
					m_UpLoadrunning = false;
					ST_uploadend = System.currentTimeMillis();
					ST_uploadfinish = 0;
					Send_Upload_Results();
					Stop_Test(ST_COMPLETE);
					return;
				}

				// Payload sizes: 9 aborts, 10 starts upload, and 36–49 starts a download only when
				// no test is running.
				if (ST_nTrainSize == 9) {
					Stop_Test(ST_FAILED);
					return;
				} else if (ST_nTrainSize == 10)
					Start_UpLoad();
				else if (!m_DownLoadrunning && !m_UpLoadrunning
						&& ST_nTrainSize > 35 && ST_nTrainSize < 50)
					Process_DownLoad(ST_Buffer);

				// After m_iIgnore frames, the first counted frame starts the clock and moves the
				// deadline to start + m_iSend. j counts header plus payload, e.g. 106 for a masked
				// 100-byte payload.
				if (m_UpLoadrunning) {
					if (ST_nIgnoreCount >= m_iIgnore) {
						if (ST_uploadstart == 0) {
							ST_uploadstart = System.currentTimeMillis();
							ST_uploadfinish = ST_uploadstart + m_iSend;
						}
						ST_nTotalBytes += j;
						ST_nCountTotal++;
					}
					ST_nIgnoreCount++;
				}
			}
		} catch (Exception e) {
			Boot.appLog("Process_Data bytes=" + ST_nTotalBytes + " count="
					+ ST_nCountTotal + " exception:" + e.getMessage(), 3803, 10);
			Stop_Test(ST_FAILED);
			return;
		}

	}

	/**
	 * The parameter is the same shared frame buffer. A masked frame is unmasked and, if it starts
	 * with "*Download*", its &-separated b, s and i values set the test parameters; then the
	 * download thread starts.
	 */
	private void Process_DownLoad(byte[] ST_Buffer) {
		if (GetMaskSize() > 0) {
			int i;
			byte[] maskKey = new byte[4];
			byte[] c = new byte[GetDataLength()];
			System.arraycopy(ST_Buffer, GetMaskOffset(), maskKey, 0, 4);
			// unmask the payload
			for (i = 0, i = GetDataLength(); i-- > 0;) {
				ST_Buffer[GetDataStart() + i] ^= maskKey[i % 4];

				c[i] = ST_Buffer[GetDataStart() + i];
			}
			String var = new String(c);
			if (var.startsWith("*Download*")) {
				KeyValueLine hdrs = new KeyValueLine(
						var.substring("*Download*".length()), "&");
				m_iByte = Util.parseInt(hdrs.get("b"), 65535);
				// A size outside 0..ST_BufSz falls back to 65535.
				if (m_iByte < 0 || m_iByte > ST_BufSz)
					m_iByte = 65535;
				m_iSend = Util.parseInt(hdrs.get("s"), 8000);
				m_iIgnore = Util.parseInt(hdrs.get("i"), 0);
			}
		} else {
			// Unmasked frames use fixed defaults: 65535 bytes for 8000 ms with nothing ignored.
			m_iByte = 65535;
			m_iSend = 8000;
			m_iIgnore = 0;
			m_iWins = 10;
			m_iBufs = 10;
		}
		Boot.appLog("Process_Download byte=" + m_iByte + " send=" + m_iSend
				+ " ignore=" + m_iIgnore);
		m_dthread = new Thread(this, "MCS-WebSocketProcessorDownload");
		m_dthread.start();
		return;
	}

	/**
	 * ST_GETSTATE reads without changing the state; any other value is stored. Returns true only
	 * while the state is ST_RUNNING.
	 */
	private boolean Running(int v) {

		if (v != ST_GETSTATE) {
			ST_nTest_State = v;
		}
		return (ST_nTest_State == ST_RUNNING);

	}

	private boolean TrainComplete() {

		// FIN bit marks the last frame
		if ((ST_Buffer[0] & 0x80) != 0)
			return true;
		else {
			return false;
		}

	}

	private int GetOpCode() {

		return (ST_Buffer[0] & 0xf);

	}

	private int GetPayloadLength() {

		return (ST_Buffer[1] & 0x7f);

	}

	private int GetMaskSize() {

		return ((ST_Buffer[1] & 0x80) != 0 ? 4 : 0);

	}

	/**
	 * The mask key follows the extended length: offset 2 with none, 4 after a 2-byte length, 10
	 * after an 8-byte length.
	 */
	private int GetMaskOffset() {

		switch (GetPayloadLength()) {

		case 126:
			return 4;
		case 127:
			return 10;
		}
		return 2;

	}

	private int GetDataStart() {

		return (GetMaskOffset() + GetMaskSize());

	}

	/**
	 * Decodes the 7-bit length or the big-endian extended length, e.g. 126 followed by 0x01 0x00
	 * gives 256.
	 */
	private int GetDataLength() {
		int r;

		r = GetPayloadLength();
		switch (r) {

		case 126:
			return 256 * (ST_Buffer[2] & 0xff) + (ST_Buffer[3] & 0xff);
		case 127:
			r = 0;
			for (int i = 0; i < 8; i++)
				r = 256 * r + (ST_Buffer[2 + i] & 0xff);
		}
		return r;
	}

	private void Stop_Test(int v) {

		Running(v);

	}

	private int justWriteIt(byte[] msg, int len) {
		try {
			write(msg, len);

		} catch (Exception e) {
			Boot.appLog("justWriteIt e:" + e.getMessage(), 3804, 10);
			Stop_Test(ST_FAILED);
			return 0;
		}
		return len;
	}

	/**
	 * Builds one text frame of m_iByte random bytes (0–9) plus CRLF, writes it repeatedly until
	 * m_iSend ms have passed, then sends "*stop*".
	 */
	private void Start_DownLoad() {
		m_DownLoadrunning = true;
		byte[] rsp = new byte[m_iByte];
		for (int i = 0, len = rsp.length; i < len; i++)
			rsp[i] = (byte) (Math.random() * 10);
		int download = 0;
		try {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			o.write(rsp);
			o.write("\r\n".getBytes("UTF-8"));
			byte[] data = o.toByteArray();
			byte tmpbuf[];

			int msgptr = 0;
			int leng = data.length;
			tmpbuf = new byte[(data.length + 2 + 2 + 4 + 8 + 8)];
			tmpbuf[0] = (byte) (0x80 | (1 & 0xf));

			// With the default 65535 bytes plus CRLF (65537), the 8-byte length form is used,
			// giving a 10-byte header.
			if (leng > 65533) {
				msgptr = 8;
				tmpbuf[1] = (byte) 127;
			} else if (leng > 125) {
				msgptr = 2;
				tmpbuf[1] = (byte) 126;
			} else
				tmpbuf[1] = (byte) leng;

			if (msgptr > 0) {
				int tv = leng;

				for (int i = msgptr - 1; i >= 0; i--) {
					tmpbuf[2 + i] = (byte) (tv & 255);
					tv = tv >> 8;
				}
			}
			if (leng > 0) {
				msgptr += 2;
				for (int i = 0; i < leng; i++)
					tmpbuf[msgptr + i] = data[i];
			}
			leng += msgptr;

			// Each pass writes and flushes the whole frame, so the deadline is checked only
			// between frames.
			long valid = System.currentTimeMillis() + m_iSend;
			while (System.currentTimeMillis() < valid) {
				download += justWriteIt(tmpbuf, leng);

				flushOutput();
			}
			m_DownLoadrunning = false;
			Do_Send_Stop(download);
		} catch (Exception e) {
			Boot.appLog("Start_Download exception:" + e.getMessage(), 3805, 10);
			Stop_Test(ST_FAILED);
			return;
		}
	}

	private void Send_Upload_Results() throws UnsupportedEncodingException {
		String result = "*upload*," + "t="
				+ (ST_uploadend - ST_uploadstart) + "," + "b="
				+ ST_nTotalBytes + "," + "c=" + ST_nCountTotal;
		doWebSocketSendData(1, (result + "\r\n").getBytes("UTF-8"));
	}

	public void Start_UpLoad() {
		m_UpLoadrunning = true;
		ST_nTotalBytes = 0;
		ST_nCountTotal = 0;
		ST_uploadend = 0;
		ST_nIgnoreCount = 0;
		ST_uploadstart = 0;
		ST_uploadfinish = System.currentTimeMillis() + m_iSend;
	}

	private void Do_Send_Stop(int download) throws UnsupportedEncodingException {
		download += doWebSocketSendData(1, ("*stop*\r\n").getBytes("UTF-8"));
	}

	/**
	 * Loops on the listener thread until the state is no longer running, then closes the client.
	 */
	public void lrun() {
		while (Running(ST_GETSTATE))
			doReadWebSocket();
		m_myspeedclient.closeSocketAndRemoveClient();
	}

	public void drun() {
		Start_DownLoad();
	}

	/**
	 * Both threads enter here after a 100 ms pause; the current thread's identity picks the
	 * listener loop or the download, and the thread field is cleared when it finishes.
	 */
	public void run() {
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
		if (Thread.currentThread() == m_lthread) {
			try {
				lrun();
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_lthread = null;

		} else {

			try {
				drun();
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_dthread = null;
		}

		return;
	}

}
