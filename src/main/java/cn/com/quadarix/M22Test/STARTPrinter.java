/*
 * Drives a Bluetooth label printer by turning drawing calls into CPCL text commands and writing
 * them through one shared Printer obtained in init. Each drawing method builds one or more
 * CRLF-terminated command strings and hands them to portSendCmd, which encodes them in GB18030 and
 * writes them to the device; getPrinterState is the only call that also reads a reply. A page is
 * built by pageSetup, then any drawing calls, then pagePrint, so the header comes first and PRINT
 * ends the page. Text helpers send underline, bold, reverse and magnification as separate commands
 * before each TEXT line.
 */
package cn.com.quadarix.M22Test;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.Printer;
import cn.com.quadarix.printer.bt.BluetoothPrinter;

import java.io.UnsupportedEncodingException;

public class STARTPrinter implements iCommonPrinter {

	/**
	 * Shared by every instance and assigned only in init, so init must run before any other method
	 * or this is null.
	 */
	private static Printer mPrinter;
	private static STARTPrinter startPrinter = null;

	/**
	 * Lazily creates the single instance; later calls return it and ignore their Context.
	 */
	public static STARTPrinter init(Context context) {
		if (startPrinter == null) {
			mPrinter = BluetoothPrinter.getInstance(context);
			startPrinter = new STARTPrinter();
		}
		return startPrinter;
	}

	/**
	 * Checked by portSendCmd(byte[]) before each write; while false, commands are dropped but
	 * still reported as sent.
	 */
	private boolean isValidPrinter = true;

	@Override
	public boolean bluetootOpen(String btAddress) {
		// The open runs on its own thread; wait up to 10 s for the connection.
		DeviceInfo deviceInfo = new DeviceInfo();
		// The same string serves as both the device name and the device object passed to
		// openDevice.
		deviceInfo.setDeviceName(btAddress);
		deviceInfo.setDeviceObject(btAddress);
		mPrinter.openDevice(deviceInfo);
		try {
			// Leaves the polling loop as soon as IsConnect turns true, so a quick connection
			// returns without the full wait.
			for (int i = 0; i < 100 && !mPrinter.IsConnect(); i++) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag and stops waiting; the result then reflects whatever
			// state the connection has reached.
			Thread.currentThread().interrupt();
		}
		return mPrinter.IsConnect();
	}

	@Override
	public void bluetoothClose() {
		mPrinter.closeDevice();
	}

	@Override
	public void pageSetup(int PageWidth, int PageHeight) {
		// For PageWidth 576 and PageHeight 400 this sends the line "! 0 200 200 400 1" followed by
		// "PAGE-WIDTH 576"; it has to precede the drawing commands of the page.
		String cmd = "! 0 200 200 " + PageHeight + " 1\r\nPAGE-WIDTH "
				+ PageWidth + "\r\n";
		portSendCmd(cmd);
	}

	@Override
	public void pagePrint() {
		// Ends the page opened by pageSetup, so the printer prints everything sent since.
		String cmd = "PRINT\r\n";
		portSendCmd(cmd);
	}

	@Override
	public int getPrinterState() {
		// Fixed query sequence sent as raw bytes, skipping the string encoding and logging.
		byte[] Cmd = { 0x1b, 0x7c, 0, 4, 0, 0x56, (byte) 0xA9, 0x2B, 4 };
		if (!portSendCmd(Cmd))
			return -1;
		// 命令发送后，然后读返回值
		byte[] Rep = null;
		// A null read means no reply and is reported as -1, like an unknown status.
		if (null == (Rep = mPrinter.readDevice())) {
			return -1;
		}
		// A first reply byte of 0 to 4 is returned unchanged as the status code; any other value
		// gives -1.
		if (Rep[0] == 0x00) // 正常状态
			return 0;
		else if (Rep[0] == 0x01) // 缺纸
			return 1;
		else if (Rep[0] == 0x02) // 开盖
			return 2;
		else if (Rep[0] == 0x03) // 电量不足
			return 3;
		else if (Rep[0] == 0x04) // 设备过热（未能冷却）
			return 4;
		return -1;
	}

	@Override
	public void line(int start_x, int start_y, int end_x, int end_y,
			int lineWidth) {
		String cmd = "LINE " + start_x + " " + start_y + " " + end_x + " "
				+ end_y + " " + lineWidth + "\r\n";
		portSendCmd(cmd);
	}

	@Override
	public void text(int x, int y, String text, int fontSize, int rotate,
			boolean bold, boolean reverse) {
		String CPCLCmd;
		// underline is fixed false, so UNDERLINE OFF is sent on every call.
		boolean underline = false;
		// 下划线开关
		if (underline) {
			CPCLCmd = "UNDERLINE ON\r\n";
		} else {
			CPCLCmd = "UNDERLINE OFF\r\n";
		}
		portSendCmd(CPCLCmd);

		// 粗体开关
		if (bold) {
			CPCLCmd = "SETBOLD 1\r\n";
		} else {
			CPCLCmd = "SETBOLD 0\r\n";
		}
		portSendCmd(CPCLCmd);

		// 反色开关
		if (reverse) {
			CPCLCmd = "REVERSETEXT 1\r\n";
		} else {
			CPCLCmd = "REVERSETEXT 0\r\n";
		}
		portSendCmd(CPCLCmd);

		// size stays 0 and fills the size field of TEXT; family and the SETMAG factors come from
		// fontSize, e.g. fontSize 9 gives family 55 with SETMAG 3 2, and any value outside 0 to 20
		// falls back to family 24 at 1 1.
		int family = 0;
		int size = 0;
		int ex = 1;
		int ey = 1;
		// fontSize 决定字体类型和横向/纵向放大倍数
		switch (fontSize) {
		case 0:
			family = 55;
			break;
		case 1:
			family = 24;
			break;
		case 2:
			family = 55;
			ex = 2;
			ey = 2;
			break;
		case 3:
			family = 24;
			ex = 2;
			ey = 2;
			break;
		case 4:
			family = 55;
			ex = 4;
			ey = 4;
			break;
		case 5:
			family = 24;
			ex = 3;
			ey = 3;
			break;
		case 6:
			family = 24;
			ex = 4;
			ey = 4;
			break;
		case 7:
			family = 55;
			ex = 2;
			ey = 1;
			break;
		case 8:
			family = 24;
			ex = 2;
			ey = 1;
			break;
		case 9:
			family = 55;
			ex = 3;
			ey = 2;
			break;
		case 10:
			family = 55;
			ex = 4;
			ey = 2;
			break;
		case 11:
			family = 24;
			ex = 3;
			ey = 2;
			break;
		case 12:
			family = 24;
			ex = 4;
			ey = 2;
			break;
		case 13:
			family = 24;
			ex = 4;
			ey = 3;
			break;
		case 14:
			family = 55;
			ex = 1;
			ey = 2;
			break;
		case 15:
			family = 24;
			ex = 1;
			ey = 2;
			break;
		case 16:
			family = 55;
			ex = 2;
			ey = 3;
			break;
		case 17:
			family = 55;
			ex = 2;
			ey = 4;
			break;
		case 18:
			family = 24;
			ex = 2;
			ey = 3;
			break;
		case 19:
			family = 24;
			ex = 2;
			ey = 4;
			break;
		case 20:
			family = 24;
			ex = 3;
			ey = 4;
			break;
		default:
			family = 24;
			break;
		}
		CPCLCmd = "SETMAG " + ex + " " + ey + "\r\n";
		portSendCmd(CPCLCmd);

		// 指令选择
		switch (rotate) {
		// rotate 1, 2, 3 select TEXT90, TEXT180, TEXT270; any other value gives unrotated TEXT.
		case 1:
			CPCLCmd = "TEXT90 ";
			break;
		case 2:
			CPCLCmd = "TEXT180 ";
			break;
		case 3:
			CPCLCmd = "TEXT270 ";
			break;
		default:
			CPCLCmd = "TEXT ";
			break;
		}

		// Example for fontSize 1 at (10, 20): TEXT 24 0 10 20 hello; the text goes out as given,
		// spaces included.
		CPCLCmd += family + " " + size + " " + x + " " + y + " " + text + "\r\n";
		portSendCmd(CPCLCmd);

		// Turns reverse off again so a later text call without reverse is not inverted; bold and
		// magnification stay as set.
		if (reverse) {
			CPCLCmd = "REVERSETEXT 0\r\n";
			portSendCmd(CPCLCmd);
		}
	}

	@Override
	public void box(int left, int top, int right, int bottom, int lineWidth) {
		// Sends left, top, right, bottom and lineWidth in that order on one BOX line.
		String CPCLCmd = "BOX " + left + " " + top + " " + right + " " + bottom
				+ " " + lineWidth + "\r\n";
		portSendCmd(CPCLCmd);
	}

	@Override
	public void barcode1D(int start_x, int start_y, int barType, String text,
			int unit_width, int height) {
		String command = "";
		String type = "";

		// bText is fixed true, so BT 1 0 0 is sent before every barcode.
		boolean bText = true;
		if (bText) {
			command = "BT 1 0 0\r\n";
		} else {
			command = "BT OFF\r\n";
		}
		portSendCmd(command);

		// rotate is fixed 0, so the command word is B.
		int rotate = 0;

		if (rotate == 0 || rotate == 2) {
			command = "B";
		} else if (rotate == 1 || rotate == 3) {
			command = "VB";
		} else {
			command = "B";
		}

		// barType 1 selects Code 39; 0 and any other value select Code 128.
		switch (barType) {
		case 0:
			type = "128";
			break;
		case 1:
			type = "39";
			break;
		default:
			type = "128";
			break;
		}

		// Example: barType 0, unit_width 2, height 50 at (10, 20) sends B 128 1 2 50 10 20 then
		// the data; unit_width is lowered by one before sending and the second width field is
		// fixed at 2.
		String stringData = command + " " + type + " " + (unit_width - 1)
				+ " " + "2" + " " + height + " " + start_x + " " + start_y
				+ " " + text + "\r\n";

		portSendCmd(stringData);
	}

	@Override
	public void QrCode(int x, int y, String text, int version, int errLevel,
			int unit) {
		String command = "";
		String levelText = "";
		int rotate = 0;

		if (rotate == 0 || rotate == 2) {
			command = "B";
		} else if (rotate == 1 || rotate == 3) {
			command = "VB";
		} else {
			command = "B";
		}

		// errLevel 0, 1, 2 give L, M, Q; anything else, negatives included, gives H.
		switch (errLevel) {
		case 0:
			levelText = "L";
			break;
		case 1:
			levelText = "M";
			break;
		case 2:
			levelText = "Q";
			break;
		default:
			levelText = "H";
			break;
		}

		// Example: x 10, y 20, unit 4, errLevel 1, text abc sends B QR 10 20 M 2 U 4, then MA,abc,
		// then ENDQR, each on its own line.
		String stringData = command + " QR " + x + " " + y + " M 2"
				+ " U " + unit + "\r\n" + levelText + "A," + text + "\r\n"
				+ "ENDQR" + "\r\n";
		portSendCmd(stringData);
	}

	@Override
	public void image(int x, int y, Bitmap bmp) {
		int bmp_size_x = bmp.getWidth();
		int bmp_size_y = bmp.getHeight();
		// Rows are packed 8 pixels per byte, rounding up: a 100-pixel-wide bitmap needs 99 / 8 + 1
		// = 13 bytes per row.
		int ByteWidth = (bmp_size_x - 1) / 8 + 1;
		int ByteHeight = bmp_size_y;
		String Data = "";
		byte[] DataByte = new byte[ByteWidth * ByteHeight];
		int offset = 0;
		int cur_idx = 0;
		int last_idx = 0;
		for (int i = 0, j; i < bmp_size_y; i++) {
			for (j = 0; j < bmp_size_x; j++) {
				// Bit 7 of each byte is the leftmost of its 8 pixels, so pixel j uses mask 0x80 >>
				// (j % 8).
				cur_idx = i * ByteWidth + j / 8;
				// 足够深的像素置为黑点
				if ((bmp.getPixel(j, i) & 0x00FFFFFF) < 0x2F2F2F) {
					DataByte[cur_idx] |= (0x80 >> (j % 8));
				} else {
					DataByte[cur_idx] &= (~(0x80 >> (j % 8)));
				}
			}

			// A chunk is flushed once its rows reach 1024 bytes or at the last row: with 13 bytes
			// per row the first EG covers 79 rows (1027 bytes) and the next one starts at y + 79.
			if ((i + 1 - offset) * ByteWidth >= 1024 || (i + 1) == ByteHeight) { // 超过1024字节，分包打印
				// cur_idx is now the last byte of row i, so the slice from last_idx to cur_idx
				// holds exactly rows offset through i.
				Data = printHexString(getByte(DataByte, last_idx, cur_idx
						- last_idx + 1));
				last_idx = cur_idx + 1;

				String CPCLCmd;
				// EG takes bytes per row, row count, position and then the rows as one hex string.
				CPCLCmd = "EG " + ByteWidth + " " + (i + 1 - offset) + " " + x
						+ " " + (y + offset) + " " + Data + "\r\n";

				portSendCmd(CPCLCmd);
				offset = i + 1;
			}
		}
	}

	// 区域多行文字打印
	@Override
	public void putAreaText(int x, int y, String Text, int width, int fontSize,
			int rotate, boolean bold, boolean reverse) {
		// rotate is forced to 0, so lines print unrotated whatever the caller passes.
		rotate = 0;
		boolean underline = false;

		String CPCLCmd;
		// 下划线开关
		if (underline) {
			CPCLCmd = "UNDERLINE ON\r\n";
		} else {
			CPCLCmd = "UNDERLINE OFF\r\n";
		}
		portSendCmd(CPCLCmd);

		// 粗体开关
		if (bold) {
			CPCLCmd = "SETBOLD 1\r\n";
		} else {
			CPCLCmd = "SETBOLD 0\r\n";
		}
		portSendCmd(CPCLCmd);

		int family = 0;
		int ex = 1;
		int ey = 1;

		// height is the y step between wrapped lines; for fontSize outside 0 to 20 it stays 0.
		int height = 0;
		int fontwidth = 24;
		// fontSize 决定字体类型、字宽、行高和放大倍数
		switch (fontSize) {
		case 0:
			family = 55;
			fontwidth = 16;
			height = 16;
			break;
		case 1:
			family = 24;
			fontwidth = 24;
			height = 24;
			break;
		case 2:
			family = 4;
			fontwidth = 32;
			height = 32;
			break;
		case 3:
			family = 24;
			fontwidth = 48;
			height = 48;
			ex = 2;
			ey = 2;
			break;
		case 4:
			family = 4;
			fontwidth = 64;
			height = 64;
			ex = 2;
			ey = 2;
			break;
		case 5:
			family = 24;
			fontwidth = 72;
			height = 72;
			ex = 3;
			ey = 3;
			break;
		case 6:
			family = 24;
			fontwidth = 96;
			height = 96;
			ex = 4;
			ey = 4;
			break;
		case 7:
			family = 55;
			fontwidth = 32;
			height = 16;
			ex = 2;
			ey = 1;
			break;
		case 8:
			family = 24;
			fontwidth = 48;
			height = 24;
			ex = 2;
			ey = 1;
			break;
		case 9:
			family = 55;
			fontwidth = 48;
			height = 32;
			ex = 3;
			ey = 2;
			break;
		case 10:
			family = 4;
			fontwidth = 64;
			height = 32;
			ex = 2;
			ey = 1;
			break;
		case 11:
			family = 24;
			fontwidth = 72;
			height = 48;
			ex = 3;
			ey = 2;
			break;
		case 12:
			family = 24;
			fontwidth = 96;
			height = 48;
			ex = 4;
			ey = 2;
			break;
		case 13:
			family = 24;
			fontwidth = 96;
			height = 72;
			ex = 4;
			ey = 3;
			break;
		case 14:
			family = 55;
			fontwidth = 16;
			height = 32;
			ex = 1;
			ey = 2;
			break;
		case 15:
			family = 24;
			fontwidth = 24;
			height = 48;
			ex = 1;
			ey = 2;
			break;
		case 16:
			family = 55;
			fontwidth = 32;
			height = 48;
			ex = 2;
			ey = 3;
			break;
		case 17:
			family = 4;
			fontwidth = 32;
			height = 64;
			ex = 1;
			ey = 2;
			break;
		case 18:
			family = 24;
			fontwidth = 48;
			height = 72;
			ex = 2;
			ey = 3;
			break;
		case 19:
			family = 24;
			fontwidth = 48;
			height = 96;
			ex = 2;
			ey = 4;
			break;
		case 20:
			family = 24;
			fontwidth = 72;
			height = 96;
			ex = 3;
			ey = 4;
			break;
		default:
			family = 24;
			break;
		}
		// Each wrapped line then goes through text(), which sends its own underline, bold, reverse
		// and SETMAG commands from its own fontSize table, so these settings are sent again before
		// every line.
		CPCLCmd = "SETMAG " + ex + " " + ey + "\r\n";
		portSendCmd(CPCLCmd);

		// 指令选择
		switch (rotate) {
		case 1:
			CPCLCmd = "TEXT90 ";
			break;
		case 2:
			CPCLCmd = "TEXT180 ";
			break;
		case 3:
			CPCLCmd = "TEXT270 ";
			break;
		default:
			CPCLCmd = "TEXT ";
			break;
		}

		char[] chars = Text.toCharArray(); // 把字符中转换为字符数组
		int x_size = 0;
		int num = 0;
		// 按宽度逐行打印文本
		for (int i = 0; i < Text.length(); i++) {
			// width counts character cells, not dots: a char whose binary form exceeds 8 digits
			// (code above 255) takes 2 cells, others 1.
			String len = Integer.toBinaryString(chars[i]);
			if (len.length() > 8) { // 单个汉字
				x_size += 2; // 那么设x的大小加2
			} else {
				x_size += 1; // 单个英文与数字
			}
			// When a char overflows, the line ends before it: the text so far is printed, x_size
			// restarts at that char's own cells and y moves down by height.
			if (width < x_size) {
				x_size = len.length() > 8 ? 2 : 1;
				text(x, y, Text.substring(num, i), fontSize, rotate, bold,
						reverse);
				num = i;
				y = y + height; // Y轴偏移量
			}
			// Example with width 4 and ab中c: a, b and 中 reach 4 cells, c makes 5, so ab中 is
			// printed and this branch prints c one line lower. Empty Text prints no line.
			if (i == Text.length() - 1) {
				text(x, y, Text.substring(num, Text.length()), fontSize,
						rotate, bold, reverse);
				break;
			}
		}
	}

	// 多行文本， 最后一个参数为行间距， 此函数仅作参考
	@Override
	public void textMulti(int x, int y, String text, int width, int fontSize,
			boolean bold, boolean reverse, int lineSpace) {
		// rotate and underline are fixed, so lines are unrotated TEXT and UNDERLINE OFF is sent.
		int rotate = 0;
		boolean underline = false;

		String CPCLCmd;

		// 下划线开关
		if (underline) {
			CPCLCmd = "UNDERLINE ON\r\n";
		} else {
			CPCLCmd = "UNDERLINE OFF\r\n";
		}
		portSendCmd(CPCLCmd);

		// 粗体开关
		if (bold) {
			CPCLCmd = "SETBOLD 1\r\n";
		} else {
			CPCLCmd = "SETBOLD 0\r\n";
		}
		portSendCmd(CPCLCmd);

		// 反色开关
		if (reverse) {
			CPCLCmd = "REVERSETEXT 1\r\n";
		} else {
			CPCLCmd = "REVERSETEXT 0\r\n";
		}
		portSendCmd(CPCLCmd);

		int family = 0;
		int size = 0;
		int ex = 1;
		int ey = 1;

		int height = 0;
		int fontwidth = 24;
		// Running width in dots of the line being built, compared against the width argument.
		int Width = 0;
		// fontSize 决定字体类型、字宽、行高和放大倍数
		switch (fontSize) {
		case 0:
			family = 55;
			fontwidth = 16;
			height = 16;
			break;
		case 1:
			family = 24;
			fontwidth = 24;
			height = 24;
			break;
		case 2:
			family = 55;
			ex = 2;
			ey = 2;
			fontwidth = 32;
			height = 32;
			break;
		case 3:
			family = 24;
			fontwidth = 48;
			height = 48;
			ex = 2;
			ey = 2;
			break;
		case 4:
			family = 55;
			fontwidth = 64;
			height = 64;
			ex = 4;
			ey = 4;
			break;
		case 5:
			family = 24;
			fontwidth = 72;
			height = 72;
			ex = 3;
			ey = 3;
			break;
		case 6:
			family = 24;
			fontwidth = 96;
			height = 96;
			ex = 4;
			ey = 4;
			break;
		case 7:
			family = 55;
			fontwidth = 32;
			height = 16;
			ex = 2;
			ey = 1;
			break;
		case 8:
			family = 24;
			fontwidth = 48;
			height = 24;
			ex = 2;
			ey = 1;
			break;
		case 9:
			family = 55;
			fontwidth = 48;
			height = 32;
			ex = 3;
			ey = 2;
			break;
		case 10:
			family = 55;
			fontwidth = 64;
			height = 32;
			ex = 4;
			ey = 2;
			break;
		case 11:
			family = 24;
			fontwidth = 72;
			height = 48;
			ex = 3;
			ey = 2;
			break;
		case 12:
			family = 24;
			fontwidth = 96;
			height = 48;
			ex = 4;
			ey = 2;
			break;
		case 13:
			family = 24;
			fontwidth = 96;
			height = 72;
			ex = 4;
			ey = 3;
			break;
		case 14:
			family = 55;
			fontwidth = 16;
			height = 32;
			ex = 1;
			ey = 2;
			break;
		case 15:
			family = 24;
			fontwidth = 24;
			height = 48;
			ex = 1;
			ey = 2;
			break;
		case 16:
			family = 55;
			fontwidth = 32;
			height = 48;
			ex = 2;
			ey = 3;
			break;
		case 17:
			family = 55;
			fontwidth = 32;
			height = 64;
			ex = 2;
			ey = 4;
			break;
		case 18:
			family = 24;
			fontwidth = 48;
			height = 72;
			ex = 2;
			ey = 3;
			break;
		case 19:
			family = 24;
			fontwidth = 48;
			height = 96;
			ex = 2;
			ey = 4;
			break;
		case 20:
			family = 24;
			fontwidth = 72;
			height = 96;
			ex = 3;
			ey = 4;
			break;
		default:
			family = 24;
			break;
		}
		CPCLCmd = "SETMAG " + ex + " " + ey + "\r\n";
		portSendCmd(CPCLCmd);

		// 指令选择
		switch (rotate) {
		case 1:
			CPCLCmd = "TEXT90 ";
			break;
		case 2:
			CPCLCmd = "TEXT180 ";
			break;
		case 3:
			CPCLCmd = "TEXT270 ";
			break;
		default:
			CPCLCmd = "TEXT ";
			break;
		}

		char[] array = text.toCharArray();
		String str = "";
		String SendCmd = "";
		// Example with fontSize 1 (fontwidth 24) and width 60: a, b, c, d reach 48, 中 makes 72, so
		// abcd is sent and 中 starts the next line at 24.
		for (int i = 0; i < array.length; i++) {
			// A char equal to itself after a byte round trip (codes 0 to 127 and 0xFF80 to 0xFFFF)
			// counts half of fontwidth; every other char counts the full fontwidth.
			if (!(((char) (byte) array[i]) == array[i])) {
				Width += fontwidth;
				// On overflow the current line is sent, y advances by height plus lineSpace, and
				// this char begins the next line.
				if (Width > width) {
					SendCmd = CPCLCmd + family + " " + size + " " + x + " " + y
							+ " " + str + "\r\n";
					portSendCmd(SendCmd);
					y += height + lineSpace;
					Width = fontwidth;
					str = String.valueOf(array[i]);
				} else
					str += String.valueOf(array[i]);
			} else {
				Width += fontwidth / 2;
				if (Width > width) {
					SendCmd = CPCLCmd + family + " " + size + " " + x + " " + y
							+ " " + str + "\r\n";
					portSendCmd(SendCmd);
					y += height + lineSpace;
					Width = fontwidth / 2;
					str = String.valueOf(array[i]);
				} else
					str += String.valueOf(array[i]);
			}
		}

		// Sends the remaining partial line; empty text sends no TEXT line.
		if (!str.equals("")) {
			SendCmd = CPCLCmd + family + " " + size + " " + x + " " + y + " "
					+ str + "\r\n";
			portSendCmd(SendCmd);
			y += height;
		}

		if (reverse) {
			CPCLCmd = "REVERSETEXT 0\r\n";
			portSendCmd(CPCLCmd);
		}
	}

	// 连续打印文本.
	@Override
	public void prn_Canvas_DrawText(int x, int y, int width, String text,
			int blackness, int fontsize, int bold, int lineSpace) {

		String command;

		// 设置打印黑度，最大为 11

		blackness += 3;
		// Only the upper end is clamped: blackness 5 gives WAT 8, while 10 becomes 13 and is cut
		// to 11.
		if (blackness > 11)
			blackness = 11;
		command = "WAT " + blackness + "\r\n";
		portSendCmd(command);

		boolean isbold = false;
		if (bold != 0)
			isbold = true;

		// Any nonzero bold turns bold on; reverse is off on this path.
		textMulti(x, y, text, width, fontsize, isbold, false, lineSpace);

		String end = "WAT 0\r\n"; // 打印完成后恢复打印黑度
		portSendCmd(end);
	}

	// 外部不可调用
	private String printHexString(byte[] data) {
		// Two lowercase hex digits per byte, so {0x0A, 0xFF} becomes 0aff.
		String result = "";
		for (int i = 0; i < data.length; i++) {
			String hex = Integer.toHexString(data[i] & 0xFF);
			if (hex.length() == 1)
				hex = '0' + hex;
			result += hex;
		}
		return result;
	}

	/**
	 * Copies length bytes from start; a range past the end of dataByte throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private byte[] getByte(byte[] dataByte, int start, int length) {
		int i;
		byte[] newDataByte = new byte[length];
		for (i = 0; i < length; i++) {
			newDataByte[i] = dataByte[start + i];
		}
		return newDataByte;
	}

	private boolean portSendCmd(String cmd) {
		// Each string command, bitmap hex data included, is logged at error level under the tag
		// START.
		Log.e("START", cmd);
		byte[] data;
		if (cmd != null) {
			try {
				// GB18030 carries Chinese text as multi-byte codes; a null command or an
				// unavailable charset returns false without writing.
				data = cmd.getBytes("gb18030");
			} catch (UnsupportedEncodingException e) {
				return false;
			}
			return portSendCmd(data);
		} else {
			return false;
		}
	}

	/**
	 * Writes only while isValidPrinter holds and returns true in either case, without looking at
	 * the outcome of writeDevice.
	 */
	private boolean portSendCmd(byte[] data) {
		if (isValidPrinter) {
			mPrinter.writeDevice(data, data.length);
		}
		return true;
	}
}
