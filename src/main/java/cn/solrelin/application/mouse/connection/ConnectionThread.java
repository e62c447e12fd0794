package cn.solrelin.application.mouse.connection;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import cn.solrelin.application.mouse.common.AppConstants;
import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.Packet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;

final class ConnectionThread extends Thread {
	final int port;
	final DataOutputStream output;
	private BluetoothSocket bluetoothSocket;
	private Socket socket;
	final ConnectionManager service;
	private final DataInputStream input;
	/**
	 * Parser state read by run(): 0 expects a header; other values are set from the command just
	 * parsed and return to 0 once its body is consumed.
	 */
	private int state = 0;
	private byte[] buffer = null;
	/**
	 * Count of valid bytes at the start of buffer; each consumed frame is removed by shifting the
	 * rest down to index 0.
	 */
	private int bufferLength = 0;
	/**
	 * totalLength is the whole announced file size and remaining is what is still to come; both
	 * drive the progress percent in state 4, and remaining decides whether a chunked transfer
	 * expects another chunk header.
	 */
	private int totalLength = 0;
	private int remaining = 0;
	/**
	 * Bytes still owed to the current body or chunk; in state -1 it counts bytes still to be
	 * discarded.
	 */
	private int chunkLength = 0;
	private FileOutputStream fileOutput = null;
	/**
	 * Name of the list file: set from the port in the constructor, replaced by commands 2305 and
	 * 2308, sent in the reply to 1283, and compared with the name requested in state 2.
	 */
	private String fileName;
	/**
	 * Cleared by close() so run() and any FileSendThread stop at their next loop check; paused is
	 * set by pause() and polled by FileSendThread.
	 */
	boolean running = false;
	boolean paused = false;

	public ConnectionThread(ConnectionManager manager,
			BluetoothSocket bluetoothSocket, int portNumber) {
		this.service = manager;
		this.bluetoothSocket = bluetoothSocket;
		// If getting a stream fails, the streams stay null and run() then ends at once through its
		// IOException path.
		DataInputStream inputStream = null;
		DataOutputStream outputStream = null;
		try {
			inputStream = new DataInputStream(this.bluetoothSocket
					.getInputStream());
			outputStream = new DataOutputStream(this.bluetoothSocket
					.getOutputStream());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TCPService", "sokect not created", e);
		}
		// The default list name depends only on the port: 3000 uses the text list name, any other
		// port the format data name.
		if (3000 == portNumber)
			this.fileName = "MYTXTLIST@PC";
		else
			this.fileName = "MYFORMATDATA@PC";
		this.input = inputStream;
		this.output = outputStream;
		this.port = portNumber;
	}

	/**
	 * Same setup as the Bluetooth constructor, but over a TCP socket; each constructor sets only
	 * one of socket and bluetoothSocket, and close() closes whichever is non-null.
	 */
	public ConnectionThread(ConnectionManager manager,
			Socket socket, int portNumber) {
		this.service = manager;
		this.socket = socket;
		DataInputStream inputStream = null;
		DataOutputStream outputStream = null;
		try {
			inputStream = new DataInputStream(this.socket
					.getInputStream());
			outputStream = new DataOutputStream(this.socket
					.getOutputStream());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TCPService", "sokect not created", e);
		}
		if (3000 == portNumber)
			this.fileName = "MYTXTLIST@PC";
		else
			this.fileName = "MYFORMATDATA@PC";
		this.input = inputStream;
		this.output = outputStream;
		this.port = portNumber;
	}

	// Writes the bytes directly, or sends the file on a separate thread.
	private void write(byte[] data, File file) {
		if (file == null)
			try {
				this.output.write(data);
				this.output.flush();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("TCPService", "port:" + this.port
						+ "   Exception during write", e);
				// A write failure on port 3000 reports the lost link with code 0; on any other
				// port the link is reconnected instead, matching how run() handles read errors.
				if (3000 == this.port) {
					this.service.connectionFailed(0);
					return;
				}
				this.service.retryConnect();
				return;
			}
		new FileSendThread(this, file).start();
	}

	/**
	 * Only a chunked send notices this: FileSendThread reads paused before each piece and then
	 * sends a cancel chunk header instead of data.
	 */
	public final void pause() {
		this.paused = true;
	}

	public final void send(byte[] data) {
		write(data, null);
	}

	public final void close() {
		try {
			this.running = false;
			// An open file output on port 3001 means an incoming file was cut off, so the lock is
			// removed and message 9 is sent with 0.
			if ((this.fileOutput != null) && (this.port == 3001)) {
				File lockFile = this.service.context
						.getFileStreamPath("MYFILE@PC.LOCK");
				if (lockFile.exists()) {
					lockFile.delete();
					this.service.sendMessage(9, 0, -1, null);
				}
			}
			// a list or notes file still being received on the main link is closed too
			if (this.fileOutput != null) {
				this.fileOutput.close();
				this.fileOutput = null;
			}
			this.output.close();
			this.input.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TCPService", "close() of connect socket failed", e);
		} finally {
			// the sockets are closed even when a stream is missing or fails to close
			try {
				if (this.socket != null) {
					this.socket.close();
					this.socket = null;
				}
				if (this.bluetoothSocket != null) {
					this.bluetoothSocket.close();
					this.bluetoothSocket = null;
				}
			} catch (IOException e) {
				Log.e("TCPService", "close() of connect socket failed", e);
			}
		}
	}

	@Override
	public final void run() {
		// Each read fills at most 1024 bytes, while buffer holds 1030 so a partial frame can wait
		// there for the rest.
		byte[] readBuffer = new byte[1024];
		this.running = true;
		readLoop: while (this.running) {
			try {
				// streams that could not be got in the constructor end the link like a read error
				if (this.input == null || this.output == null)
					throw new IOException("streams not created");
				// At most the free space of the 1030-byte buffer is read, so no read is dropped.
				int read = this.input.read(readBuffer, 0,
						Math.min(1024, 1030 - this.bufferLength));
				// End of stream ends the thread: on port 3000 as a lost link, on other ports as a
				// failed secondary link, which is connected again.
				if (read == -1) {
					if (3000 == this.port)
						this.service.connectionFailed(1);
					else
						this.service.retryConnect();
					return;
				}
				if (read <= 0)
					continue;
				// Append what was read, then parse frames until more data is needed.
				while (true) {
					// buffer is created once and reused; parsed bytes are shifted out rather than
					// reallocated.
					if (this.buffer == null) {
						this.buffer = new byte[1030];
						this.bufferLength = 0;
					}
					if (read > 0) {
						int newLength = this.bufferLength + read;
						// Reads are bounded by the free space, so this never holds.
						if (newLength > 1030)
							continue readLoop;
						System.arraycopy(readBuffer, 0, this.buffer,
								this.bufferLength, read);
						this.bufferLength = newLength;
						// read is zeroed after the copy so later passes of this inner loop only
						// parse, without appending the same bytes again.
						read = 0;
					}
					switch (this.state) {
					case -1: {
						// Skip the rest of an aborted transfer, dropping what is buffered until it
						// is all skipped.
						if (this.chunkLength > this.bufferLength) {
							this.chunkLength -= this.bufferLength;
							this.bufferLength = 0;
							continue readLoop;
						}
						this.bufferLength -= this.chunkLength;
						System.arraycopy(this.buffer, this.chunkLength,
								this.buffer, 0, this.bufferLength);
						this.chunkLength = 0;
						this.remaining = 0;
						this.totalLength = 0;
						this.state = 0;
						// A file being written when the skip ends is closed, its lock on port 3001
						// dropped, and message 9 with -1 sent.
						if (this.fileOutput != null) {
							try {
								this.fileOutput.close();
								this.fileOutput = null;
								File lockFile = this.service.context
										.getFileStreamPath("MYFILE@PC.LOCK");
								if ((this.port == 3001) && (lockFile.exists()))
									lockFile.delete();
								this.service.sendMessage(9, -1, -1, null);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						continue;
					}
					case 0: {
						// 24-byte command header.
						if (this.bufferLength < 24)
							continue readLoop;
						// Example: 30 buffered bytes yield one header, and the remaining 6 are
						// shifted to index 0 to wait for the body or the next header.
						byte[] header = new byte[24];
						System.arraycopy(this.buffer, 0, header, 0, 24);
						this.bufferLength -= 24;
						System.arraycopy(this.buffer, 24, this.buffer, 0,
								this.bufferLength);
						Packet packet = new Packet(header);
						int command = packet.getCommand();
						this.chunkLength = packet.getDataLength();
						// A negative announced length is treated as no body.
						if (this.chunkLength < 0)
							this.chunkLength = 0;
						long sequence = packet.getSequence();
						switch (command) {
						case 1:
							// The top 16 bits equal to 1 mean a wrong password: the link ends at
							// -2, which stop() keeps, so it is not reported as lost and retried.
							// Bits 32 to 47 hold protocolLevel, and a value of 2 or more turns on
							// chunked transfers.
							if (sequence >> 48 == 1L) {
								this.service.setState(-2);
								this.service.stop();
							}
							// protocolLevel is stored even after a wrong password, and case 1 then
							// falls into the message below.
							this.service.protocolLevel = (int) (sequence >> 32 & 0xffffL);
							// fall through
						case 2561:
						case 3073:
							this.service.sendMessage(2, command, -1, packet);
							break;
						case 257:
							this.service.stop();
							break;
						// 1280 and 1285 only switch state; their bodies are handled in states 1
						// and 2 on the next pass.
						case 1280:
							this.state = 1;
							break;
						// The data length of 1282 is the file size; on port 3001 with
						// protocolLevel 2 or more it arrives as chunks with their own headers
						// (state 3), otherwise as one raw run in state 4.
						case 1282:
							this.totalLength = this.chunkLength;
							this.remaining = this.totalLength;
							if (3001 == this.port && this.service.protocolLevel >= 2)
								this.state = 3;
							else
								this.state = 4;
							this.service.sendMessage(9, this.port, 0, null);
							break;
						case 1283: {
							// With a fileName the flags go into the top 16 bits of the reply and
							// the name becomes its payload text; otherwise both stay empty.
							long flags = 0L;
							String name = null;
							if (this.fileName != null) {
								flags = 257L;
								name = this.fileName;
							}
							Packet reply = new Packet(1284, flags << 48);
							reply.setPayloadText(name);
							write(reply.toBytes(), null);
							break;
						}
						case 1285:
							this.state = 2;
							break;
						case 1287:
							this.service.pauseTransfer();
							break;
						case 2048: {
							// rawType is the top 16 bits and flags the 4 bits from 40 to 43; the
							// unsigned shift keeps rawType from 0 to 65535. Example: 30 maps to 4,
							// 53 and 57 both map to 3, 66 or 65535 map to 0.
							int rawType = (int) (sequence >>> 48 & 0xffffL);
							int flags = (int) (sequence >>> 40 & 0xfL);
							int mappedType;
							if (rawType <= 50) {
								mappedType = 4;
							} else {
								switch (rawType) {
								case 51:
									mappedType = 1;
									break;
								case 52:
									mappedType = 2;
									break;
								case 53:
								case 57:
									mappedType = 3;
									break;
								case 54:
									mappedType = 5;
									break;
								case 55:
									mappedType = 6;
									break;
								case 56:
									mappedType = 7;
									break;
								case 58:
									mappedType = 8;
									break;
								case 59:
									mappedType = 9;
									break;
								case 60:
									mappedType = 10;
									break;
								case 61:
									mappedType = 11;
									break;
								case 62:
									mappedType = 12;
									break;
								case 63:
									mappedType = 13;
									break;
								case 64:
									mappedType = 14;
									break;
								case 65:
									mappedType = 15;
									break;
								case 65535:
									mappedType = 0;
									break;
								default:
									mappedType = 0;
									break;
								}
							}
							// rawAppType keeps the raw value, not the mapped one.
							this.service.rawAppType = rawType;
							this.service.appType = mappedType;
							this.service.appState = flags;
							this.service.sendMessage(2, command, -1, packet);
							break;
						}
						case 2305: {
							String listName;
							// The top 16 bits pick the list file; any value other than 1 to 4
							// falls back to the text list.
							switch ((int) (sequence >> 48)) {
							case 1:
								listName = "MYWEBLIST@PC";
								break;
							case 2:
								listName = "MYMEDIALIST@PC";
								break;
							case 3:
								listName = "MYPPTLIST@PC";
								break;
							case 4:
								listName = "MYPICLIST@PC";
								break;
							default:
								listName = "MYTXTLIST@PC";
								break;
							}
							this.fileName = listName;
							// A file still open is closed first so the new one replaces it; if
							// opening fails, fileOutput stays null and state 4 still consumes the
							// data, writing nothing.
							try {
								if (this.fileOutput != null) {
									this.fileOutput.close();
									this.fileOutput = null;
								}
								this.fileOutput = this.service.context
										.openFileOutput(this.fileName, 0);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							this.state = 4;
							break;
						}
						case 2308:
							// Same flow as 2305 with a fixed name; state 4 tells the two apart by
							// this name when it reports completion.
							this.fileName = "MYPPTCOMMENT@PC";
							try {
								if (this.fileOutput != null) {
									this.fileOutput.close();
									this.fileOutput = null;
								}
								this.fileOutput = this.service.context
										.openFileOutput(this.fileName, 0);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							this.state = 4;
							break;
						case 2817:
							this.service.heartbeatsLeft = 3;
							break;
						case 2819:
							// Bit 56 picks state 5 or 6, which later becomes the argument 1 or 0
							// of message 8.
							if ((sequence >> 56 & 1L) == 1L)
								this.state = 5;
							else
								this.state = 6;
							break;
						default:
							break;
						}
						continue;
					}
					case 1:
					case 2:
					case 5:
					case 6: {
						// Body of the preceding command. One longer than the buffer is skipped
						// through state -1.
						if (this.chunkLength > this.buffer.length) {
							this.state = -1;
							continue;
						}
						if (this.chunkLength > this.bufferLength)
							continue readLoop;
						byte[] body = new byte[this.chunkLength];
						System.arraycopy(this.buffer, 0, body, 0,
								this.chunkLength);
						ByteArrayInputStream byteStream = new ByteArrayInputStream(
								body);
						DataInputStream dataStream = new DataInputStream(byteStream);
						try {
							int current = this.state;
							if (current == 1) {
								// The body is read as one line and split at NUL into exactly two
								// parts, the first a digest; any other shape gets reply result 256
								// without touching files.
								String line = dataStream.readLine();
								if (line != null) {
									String[] parts = line.split("\0");
									long result = 256L;
									if ((parts != null) && (parts.length == 2)) {
										String digest = parts[0];
										File lockFile = this.service.context
												.getFileStreamPath("MYFILE@PC.LOCK");
										File file = new File(
												AppConstants.smartMouseDir,
												this.fileName);
										// A present lock gives 1; an existing file with a matching
										// digest gives 3 and reports completion; a differing file
										// is deleted and reopened with the lock set; a new file is
										// created with the lock; an uncreatable file gives 2.
										if (lockFile.exists()) {
											result = 1L;
										} else if (file.exists()) {
											if (CommandSender.getFileDigest(file)
													.equalsIgnoreCase(digest)) {
												result = 3L;
												if (this.port == 3000)
													this.service.sendMessage(7,
															this.port, -1, null);
												else if (this.port == 3001)
													this.service.sendMessage(9,
															-1, 100, null);
											} else {
												file.delete();
												try {
													this.fileOutput = new FileOutputStream(
															file);
													lockFile.createNewFile();
												} catch (FileNotFoundException e) {
													e.printStackTrace();
													result = 2L;
												}
											}
										} else if (file.createNewFile()) {
											this.fileOutput = new FileOutputStream(
													file);
											lockFile.createNewFile();
										} else {
											result = 2L;
										}
									}
									write(new Packet(1281, result << 48).toBytes(),
											null);
								}
							} else if (current == 2) {
								String line = dataStream.readLine();
								if (line != null && line.length() > 0) {
									// The last character of the line is dropped before comparing
									// with fileName; only an exact match that exists on disk
									// starts a FileSendThread.
									String name = line.substring(0,
											line.length() - 1);
									if (name.equals(this.fileName)) {
										File file = new File(
												AppConstants.smartMouseDir, name);
										if (file.exists())
											write(null, file);
									}
								}
							} else {
								// Body read here: a 2-byte title length, the title in UTF-16LE, a
								// 2-byte name length, then the name in the default charset; each
								// length is checked against the bytes left, so a bad value ends in
								// the IOException handler.
								short titleLength = CommandSender
										.reverseBytes((short) dataStream
												.readUnsignedShort());
								if (titleLength < 0
										|| titleLength > dataStream.available())
									throw new IOException("invalid title length");
								byte[] titleBytes = new byte[titleLength];
								dataStream.read(titleBytes, 0, titleLength);
								String title = new String(titleBytes, 0,
										titleLength, "UTF-16LE");
								// Example: a 20-character title is cut to its first 15 characters
								// plus "...".
								String shortTitle = title.length() > 15
										? String.format("%s...",
												title.substring(0, 15))
										: title;
								short nameLength = CommandSender
										.reverseBytes((short) dataStream
												.readUnsignedShort());
								if (nameLength < 0
										|| nameLength > dataStream.available())
									throw new IOException("invalid name length");
								byte[] nameBytes = new byte[nameLength];
								dataStream.read(nameBytes, 0, nameLength);
								this.service.remoteName = new String(nameBytes,
										0, nameLength);
								int primary = current == 5 ? 1 : 0;
								// When the service state is 0, this link is closed before the
								// title is reported.
								if (0 == this.service.state)
									close();
								this.service.sendMessage(8, primary, 0,
										shortTitle);
							}
						} catch (IOException e) {
							e.printStackTrace();
							// a file that cannot be created still gets its answer: cannot write
							if (this.state == 1)
								write(new Packet(1281, 2L << 48).toBytes(), null);
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						} finally {
							try {
								dataStream.close();
								byteStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// The body is removed whether or not handling succeeded, so a bad body
						// never blocks the next header.
						this.bufferLength -= this.chunkLength;
						System.arraycopy(this.buffer, this.chunkLength,
								this.buffer, 0, this.bufferLength);
						this.chunkLength = 0;
						this.state = 0;
						continue;
					}
					case 3: {
						// 6-byte chunk header: 2-byte flag, 4-byte length.
						if (this.bufferLength < 6)
							continue readLoop;
						// Fields are big-endian. Example: bytes 00 00 00 00 04 00 give flag 0 and
						// length 1024, so 1024 data bytes follow in state 4; flag 1 discards that
						// length in state -1; any other flag stays in state 3 and reads another
						// header.
						int flag = ((0xFF & this.buffer[0]) << 8 | (0xFF & this.buffer[1]) << 0)
								& 0xFFFF;
						this.chunkLength = (((this.buffer[2] & 0xFF) << 24)
								| ((0xFF & this.buffer[3]) << 16)
								| ((0xFF & this.buffer[4]) << 8) | ((0xFF & this.buffer[5]) << 0))
								& 0xFFFFFFFF;
						// The & 0xFFFFFFFF mask does not clear the sign of an int, so a length
						// with the top bit set is negative and is clamped to 0 here.
						if (this.chunkLength < 0)
							this.chunkLength = 0;
						if (0 == flag)
							this.state = 4;
						else if (1 == flag)
							this.state = -1;
						this.bufferLength -= 6;
						System.arraycopy(this.buffer, 6, this.buffer, 0,
								this.bufferLength);
						continue;
					}
					case 4: {
						// Raw file data.
						int count;
						// Writes whatever part of the chunk is buffered now; the rest comes on
						// later reads.
						if (this.bufferLength < this.chunkLength)
							count = this.bufferLength;
						else
							count = this.chunkLength;
						try {
							if (this.fileOutput != null)
								this.fileOutput.write(this.buffer, 0, count);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// before and after are the percent still to come, plus 1 and truncated.
						// Example: totalLength 2000 with remaining falling from 2000 to 976 gives
						// 100 and 49, so message 9 reports 51. The +1 keeps the divisor non-zero
						// for an empty file.
						int before = (int) (this.remaining * 100.0F / (this.totalLength + 1) + 1.0F);
						this.bufferLength -= count;
						this.chunkLength -= count;
						this.remaining -= count;
						int after = (int) (this.remaining * 100.0F / (this.totalLength + 1) + 1.0F);
						boolean filePort = this.port == 3001;
						if ((before > after) && filePort)
							this.service.sendMessage(9, -1, 100 - after, null);
						// An unfinished chunk means count was bufferLength, so buffer is empty and
						// there is nothing to shift before reading more.
						if (this.chunkLength > 0)
							continue readLoop;
						this.chunkLength = 0;
						boolean finished = true;
						// In chunked mode, remaining above 0 means more chunks follow, so the next
						// 6 bytes are a chunk header.
						if (filePort && this.service.protocolLevel >= 2
								&& this.remaining > 0) {
							finished = false;
							this.state = 3;
						}
						System.arraycopy(this.buffer, count, this.buffer, 0,
								this.bufferLength);
						if (finished) {
							this.state = 0;
							if (this.fileOutput != null) {
								try {
									this.fileOutput.close();
									this.fileOutput = null;
									if (filePort) {
										File lockFile = this.service.context
												.getFileStreamPath("MYFILE@PC.LOCK");
										if (lockFile.exists())
											lockFile.delete();
										this.service.sendMessage(9, -1, 100, null);
									} else {
										// On ports other than 3001, completion is reported with
										// message 7 and the command that opened the file, told
										// apart by the comment file name.
										int kind = "MYPPTCOMMENT@PC"
												.equals(this.fileName) ? 2308 : 2305;
										this.service.sendMessage(7, this.port,
												kind, null);
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						continue;
					}
					default:
						// An unknown state waits for more data without consuming any.
						continue readLoop;
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
				Log.e("TCPService", "port:" + this.port
						+ "   read sock error:", e);
				if (3000 == this.port) {
					this.service.connectionFailed(0);
					return;
				}
				this.service.retryConnect();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("TCPService", "port:" + this.port + "disconnected", e);
				if (3000 == this.port) {
					this.service.connectionFailed(0);
					return;
				}
				this.service.retryConnect();
				return;
			}
		}
	}
}
