/*
 * An HTTP client over the MIDP Connector API. requestWithRetry builds a packet of fields separated
 * by byte 38, optionally encrypted with TeaCipher. It sends the packet through exchange, retrying
 * each failure category up to three attempts with 1.5 s pauses, and splits the reply into a
 * length, a command and a payload. exchange either writes the packet as a request body through
 * writeData or, once the server has answered 906, URL-encodes it into query strings split into
 * parts. readResponse then reads the whole reply. cancel only raises flags that the transfer loops
 * check, and closeConnection clears them.
 */
package ValviFen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpTransport {
	/**
	 * Set only by a 906 reply and never cleared here; it selects the query-string mode in exchange
	 * for every later request.
	 */
	private boolean active;
	private HttpConnection connection;
	/**
	 * Raised by cancel while busy and checked by the read and write loops; closeConnection resets
	 * it, so one abort is consumed by the next close.
	 */
	private boolean aborted;
	private OutputStream outputStream;
	private InputStream inputStream;
	private boolean busy;
	/**
	 * Running totals that are only ever added to.
	 */
	private long bytesSent;
	private long bytesReceived;
	private int sentOffset;
	private int receivedOffset;
	/**
	 * Per-category attempt counters, reset at the start of every requestWithRetry call.
	 */
	private int connRetries;
	private int ioRetries;
	private int dataRetries;
	private int commandRetries;
	private int busyRetries;
	private int sessionId;
	private byte[] token = "0".getBytes();
	/**
	 * Raised by cancel during a request to end the retry loop; the finally block of
	 * requestWithRetry clears it.
	 */
	private boolean stopped;
	private boolean inRequest;
	/**
	 * request forces this off for its own call; the finally block of requestWithRetry turns it on,
	 * so any later direct requestWithRetry call encrypts non-empty data.
	 */
	private boolean useCrypto;
	/** Gets the progress of each transfer. */
	private final ResponseDispatcher listener;
	/** The server's base URL, from the JAD property ValviFen-Server. */
	private final String url;

	public HttpTransport(ResponseDispatcher listener, String url) {
		this.listener = listener;
		this.url = url;
	}

	/**
	 * With showProgress false, the unconditional progress calls after the last split part and in
	 * the unsplit branch still report.
	 */
	public final byte[] exchange(byte[] data, boolean showProgress) {
      try {
         try {
            if(active) {
               busy = true;
               sentOffset = 0;
               if(showProgress) {
                  this.reportProgress(true, 0, data.length);
               }

               // new String(data) uses the platform default charset, so the byte-to-character
               // mapping depends on the device.
               String encoded = AssetLoader.urlEncode(new String(data));
               int totalLength = encoded.length();
               // An encoded packet over 1600 characters goes out as several requests. Every part
               // but the last must be acknowledged, and the reply to the last part is read by
               // readResponse.
               if(encoded.length() > 1600) {
                  // The same random value is sent with every part of this one message.
                  int splitRand = (new Random()).nextInt();
                  String[] parts = AssetLoader.splitChunks(encoded);
                  int partCount = parts.length;

                  int part;
                  for(part = 0; part < partCount - 1; ++part) {
                     String query = (new StringBuffer()).append("?input=").append(parts[part]).append("&SPLIT_PART=").append(part).append("&SPLIT_QUANTITY=").append(partCount).append("&SPLIT_RAND=").append(splitRand).toString();
                     this.connection = (HttpConnection)Connector.open((new StringBuffer()).append(url).append(query).toString(), 3);
                     int responseCode;
                     // Each non-final part must get status 200, a positive Content-Length and a
                     // body framed by "&" on both ends that parses to 0; anything else throws
                     // IOException.
                     if((responseCode = this.connection.getResponseCode()) != 200) {
                        throw new IOException((new StringBuffer()).append("No connection established!\nResponse-Code: ").append(responseCode).toString());
                     }

                     int length = (int)this.connection.getLength();
                     int received = 0;
                     if(length <= 0) {
                        throw new IOException("Wrong HTTP-Header detected!");
                     }

                     byte[] buffer = new byte[length];
                     int read = 0;
                     this.inputStream = this.connection.openDataInputStream();

                     // The read stops on abort, when full, or at end of stream. A short read
                     // leaves zero bytes at the end of the buffer, and the framing check below
                     // then fails.
                     while(!this.aborted && received < length && read != -1) {
                        read = this.inputStream.read(buffer, received, length - received);
                        if(read != -1) {
                           received += read;
                        }
                     }

                     // Closing between parts also clears aborted and busy.
                     this.closeConnection();
                     this.bytesReceived += (long)received;
                     String reply;
                     if(!(reply = new String(buffer)).startsWith("&") || !reply.endsWith("&")) {
                        throw new IOException("Ein \u0413\u045abertragungsfehler ist aufgetereten!\nDie empfangenen Daten sind ung\u0413\u0458ltig.");
                     }

                     reply = reply.substring(1, reply.length() - 1);
                     System.out.println((new StringBuffer()).append("ReturnCmd = ").append(reply).toString());

                     int returnCode;
                     try {
                        returnCode = Integer.parseInt(reply);
                     } catch (Exception e) {
                        throw new IOException("Ein \u0413\u045abertragungsfehler ist aufgetereten!\nDie empfangenen Daten sind ung\u0413\u0458ltig.");
                     }

                     if(returnCode != 0) {
                        throw new IOException("Connection has been interrupted!");
                     }

                     this.sentOffset += parts[part].length();
                     if(showProgress) {
                        this.reportProgress(true, this.sentOffset, totalLength);
                     }

                     AssetLoader.sleep(40);
                  }

                  // The last part is only opened here; its reply carries the actual answer and is
                  // read by readResponse.
                  String lastQuery = (new StringBuffer()).append("?input=").append(parts[part]).append("&SPLIT_PART=").append(part).append("&SPLIT_QUANTITY=").append(partCount).append("&SPLIT_RAND=").append(splitRand).toString();
                  this.connection = (HttpConnection)Connector.open((new StringBuffer()).append(url).append(lastQuery).toString(), 3);
                  this.sentOffset += parts[part].length();
                  this.reportProgress(true, this.sentOffset, totalLength);
               } else {
                  String query = (new StringBuffer()).append("?input=").append(new String(encoded)).toString();
                  this.connection = (HttpConnection)Connector.open((new StringBuffer()).append(url).append(query).toString(), 3);
                  this.sentOffset = totalLength;
                  // Progress is reported in raw data bytes, while sentOffset holds encoded
                  // characters.
                  this.reportProgress(true, data.length, data.length);
               }

               // The total counts encoded characters in query mode and raw bytes in body mode.
               this.bytesSent += (long)this.sentOffset;
            } else {
               this.writeData(data, showProgress);
            }
         } catch (IOException e) {
            // Send-side IOExceptions become GameException, which requestWithRetry counts under
            // dataRetries. IOExceptions from readResponse lie outside this catch and count under
            // ioRetries.
            throw new GameException();
         }

         // After an abort, an empty array is returned and the reply is not read.
         return !this.aborted?this.readResponse():new byte[0];
      } catch (Throwable undeclared) {
         // rethrow$ passes the original throwable on unchanged, letting checked exceptions escape
         // without a throws clause.
         throw rethrow$(undeclared);
      }
   }

	private void writeData(byte[] data, boolean showProgress) {
		try {
			sentOffset = 0;
			busy = true;
			// Reuses a connection that is still open, otherwise opens the base URL in mode 3,
			// Connector.READ_WRITE.
			if(connection == null) {
				connection = (HttpConnection)Connector.open(url, 3);
			}

			if(!aborted) {
				outputStream = connection.openOutputStream();
				int length = data.length;
				int chunkSize = 512;
				if(showProgress) {
					this.reportProgress(true, sentOffset, length);
				}

				// Writes 512-byte chunks and shortens the last one, e.g. 1300 bytes go out as 512,
				// 512 and 276.
				while(!aborted && sentOffset < length) {
					if(length - sentOffset < chunkSize) {
						chunkSize = length - sentOffset;
					}

					outputStream.write(data, sentOffset, chunkSize);
					sentOffset += chunkSize;
					if(showProgress) {
						this.reportProgress(true, sentOffset, length);
					}
				}

				// After an abort this adds only the bytes actually written.
				bytesSent += (long)sentOffset;
			}
		} catch (Throwable undeclared) {
			throw rethrow$(undeclared);
		}
	}

	private byte[] readResponse() {
      try {
         busy = true;
         receivedOffset = 0;
         if(this.connection == null) {
            this.connection = (HttpConnection)Connector.open(url, 3);
         }

         int responseCode;
         // Asking for the response code finishes sending the request before reading starts.
         if((responseCode = this.connection.getResponseCode()) != 200) {
            throw new IOException((new StringBuffer()).append("No connection established!\nResponse-Code: ").append(responseCode).toString());
         }

         this.inputStream = this.connection.openDataInputStream();
         int length;
         // A missing or zero Content-Length (getLength returns -1 or 0) is rejected, because the
         // buffer is sized from it.
         if((length = (int)this.connection.getLength()) <= 0) {
            throw new IOException("Wrong HTTP-Header detected!");
         }

         int read = 0;
         byte[] buffer = new byte[length];
         byte[] chunk = new byte[512];
         this.reportProgress(false, this.receivedOffset, length);

         while(!aborted && this.receivedOffset < length && read != -1) {
            // Each read is capped by the chunk size and by the bytes still missing, so the copy
            // never overruns the buffer.
            read = this.inputStream.read(chunk, 0, Math.min(chunk.length, length - this.receivedOffset));
            if(read == -1) {
               break;
            }
            System.arraycopy(chunk, 0, buffer, this.receivedOffset, read);
            this.receivedOffset += read;
            this.reportProgress(false, this.receivedOffset, length);
         }

         this.bytesReceived += (long)this.receivedOffset;
         // A full read returns the buffer. A short one throws unless it was aborted, in which case
         // an empty array is returned.
         if(this.receivedOffset != length) {
            if(!this.aborted) {
               throw new IOException("Connection has been interrupted!");
            } else {
           	 return new byte[0];
            }
         } else if(buffer.length > 0) {
            return buffer;
         } else if(!this.aborted) {
            throw new IOException("Connection has been interrupted!");
         } else {
            return new byte[0];
         }
      } catch (Throwable undeclared) {
         throw rethrow$(undeclared);
      }
   }

	/**
	 * Nested finally blocks try to close each resource even if an earlier close throws; close
	 * errors are ignored, and the method ends by clearing aborted and busy.
	 */
	public final void closeConnection() {
		try {
			if(this.inputStream != null) {
				this.inputStream.close();
				this.inputStream = null;
			}
		} catch (Exception ignored) {
			;
		} finally {
			try {
				if(this.outputStream != null) {
					this.outputStream.close();
					this.outputStream = null;
				}
			} catch (Exception ignored) {
				;
			} finally {
				try {
					if(this.connection != null) {
						this.connection.close();
						this.connection = null;
					}
				} catch (Exception ignored) {
					;
				} finally {
					this.aborted = false;
					this.busy = false;
				}
			}
		}

	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public void setToken(byte[] token) {
		this.token = token;
	}

	public byte[][] request(int msgType, byte[] data, byte[] key) {
		// Forces plaintext for this one call only.
		this.useCrypto = false;
		return this.requestWithRetry(msgType, data, key);
	}

	public byte[][] requestWithRetry(int msgType, byte[] data, byte[] key) {
		try {
			byte[][] parts = null;
			byte[] command = null;
			byte[] payload = null;

			try {
				this.inRequest = true;
				// The length field holds the data length before encryption; the same rule is
				// applied to replies when they are decrypted.
				final byte[] lengthBytes = String.valueOf((data.length)).getBytes();
				final byte[] typeBytes = String.valueOf((msgType)).getBytes();
				final byte[] zeroBytes = "0".getBytes();
				final byte[] sessionBytes = String.valueOf((this.sessionId)).getBytes();
				int offset = 0;
				byte[] packet;
				// Encryption applies only to non-empty data. The packet then starts with a byte-48
				// marker, and the remaining fields shift by one.
				if(this.useCrypto && data.length > 0) {
					++offset;

					try {
						data = TeaCipher.encrypt(key, data);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}

					packet = new byte[lengthBytes.length + typeBytes.length + zeroBytes.length + sessionBytes.length + data.length + token.length + 6];
					packet[0] = 48;
				} else {
					// Five separators plus the fields, e.g. data 3 bytes, type 12, session 7,
					// token "0": 1+2+1+1+3+1+5 = 14 bytes.
					packet = new byte[lengthBytes.length + typeBytes.length + zeroBytes.length + sessionBytes.length + data.length + token.length + 5];
				}

				System.arraycopy(lengthBytes, 0, packet, offset, lengthBytes.length);
				offset += lengthBytes.length;
				packet[offset++] = 38;
				System.arraycopy(typeBytes, 0, packet, offset, typeBytes.length);
				offset += typeBytes.length;
				packet[offset++] = 38;
				System.arraycopy(zeroBytes, 0, packet, offset, zeroBytes.length);
				offset += zeroBytes.length;
				packet[offset++] = 38;
				System.arraycopy(sessionBytes, 0, packet, offset, sessionBytes.length);
				offset += sessionBytes.length;
				packet[offset++] = 38;
				System.arraycopy(this.token, 0, packet, offset, this.token.length);
				offset += this.token.length;
				packet[offset++] = 38;
				System.arraycopy(data, 0, packet, offset, data.length);
				// Each failure category allows three attempts before giving up; 906 and 903
				// replies each allow three retries beyond the first try.
				this.connRetries = 1;
				this.ioRetries = 1;
				this.dataRetries = 1;
				this.commandRetries = 1;
				this.busyRetries = 0;
				byte[] response = new byte[0];

				while(!this.stopped) {
					try {
						// lets the checked exceptions below be caught
						if(false) {
							throw (IOException)null;
						}
						if(false) {
							throw (GameException)null;
						}
						// Progress is shown only on the first attempt, while every counter is
						// still at its start value.
						response = this.exchange(packet, this.connRetries == 1 && this.ioRetries == 1 && this.dataRetries == 1 && this.commandRetries == 1);
					} catch (ConnectionNotFoundException e) {
						ConnectionNotFoundException cause = e;
						e.printStackTrace();
						this.closeConnection();
						if(this.connRetries >= 3) {
							throw new ConnectionNotFoundException(cause.toString());
						}

						++this.connRetries;
						AssetLoader.sleep(1500);
						continue;
					} catch (IOException e) {
						IOException cause = e;
						e.printStackTrace();
						this.closeConnection();
						if(this.ioRetries >= 3) {
							// After the third I/O failure it is rethrown as EngineException.
							throw new EngineException(cause.toString());
						}

						++this.ioRetries;
						AssetLoader.sleep(1500);
						continue;
					} catch (GameException e) {
						GameException cause = e;
						e.printStackTrace();
						this.closeConnection();
						if(this.dataRetries >= 3) {
							throw cause;
						}

						++this.dataRetries;
						AssetLoader.sleep(1500);
						continue;
					}

					parts = new byte[3][];
					// A cancel during exchange yields command "900" with an empty payload instead
					// of an error.
					if(this.stopped) {
						parts[0] = "900".getBytes();
						parts[1] = new byte[0];
						return parts;
					}

					int found = 0;
					offset = 0;

					// The first two byte-38 separators split the reply, e.g. "5", 38, "0", 38,
					// "hello" gives length "5", command "0" and offset 4, the start of the
					// payload.
					for(int pos = 0; found < 2 && pos < response.length; ++pos) {
						if(response[pos] == 38) {
							parts[found] = new byte[pos - offset];
							System.arraycopy(response, offset, parts[found], 0, pos - offset);
							++found;
							++pos;
							offset = pos;
						}
					}

					if(found != 2) {
						// A malformed reply is thrown outside the retry catches, so it is not
						// retried.
						throw new IOException("null");
					}

					command = parts[1];
					// 906 switches to query mode and retries; 903 just retries. Once its limit is
					// reached, the command is returned to the caller.
					if(Integer.parseInt(new String(command)) == 903 || Integer.parseInt(new String(command)) == 906) {
						if(Integer.parseInt(new String(command)) == 906) {
							this.active = true;
							this.closeConnection();
							if(this.busyRetries < 3) {
								++this.busyRetries;
								AssetLoader.sleep(1500);
								continue;
							}
						} else {
							this.closeConnection();
							if(this.commandRetries < 3) {
								++this.commandRetries;
								AssetLoader.sleep(1500);
								continue;
							}
						}
					}
					break;
				}

				if(this.stopped) {
					parts = new byte[3][];
					parts[0] = "900".getBytes();
					parts[1] = new byte[0];
					return parts;
				}

				// A reply that starts with a separator has an empty length field and returns a
				// null payload.
				if(response[0] != 38) {
					int expectedLength = Integer.valueOf(new String(parts[0])).intValue();
					payload = new byte[response.length - offset];
					System.arraycopy(response, offset, payload, 0, response.length - offset);
					if(response[0] == 48) {
						byte[] decrypted;
						// Decrypted output is cut to the announced length, e.g. 16 decrypted bytes
						// with length 10 keep the first 10.
						if((decrypted = TeaCipher.decrypt(key, payload)).length != expectedLength) {
							payload = new byte[expectedLength];
							System.arraycopy(decrypted, 0, payload, 0, expectedLength);
						} else {
							payload = decrypted;
						}
					}

					// An unencrypted payload must match the announced length exactly.
					if(payload.length != expectedLength) {
						throw new EngineException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u0435\u0440\u0435\u0434\u0430\u0447\u0435!\n\u0412\u0432\u0435\u0434\u0435\u043d\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435 \u044f\u0432\u043b\u044f\u044e\u0442\u0441\u044f \u043d\u0435\u043f\u043e\u043b\u043d\u044b\u043c\u0438.");
					}
				}

				parts = new byte[2][];
				parts[0] = command;
				parts[1] = payload;
			} catch (NumberFormatException e) {
				// A non-numeric command or length field becomes an IOException.
				throw new IOException("null");
			} finally {
				// Runs on every exit: turns crypto on for later calls and clears the cancel and
				// request flags.
				this.useCrypto = true;
				this.stopped = false;
				this.inRequest = false;
			}

			return parts;
		} catch (Throwable undeclared) {
			throw rethrow$(undeclared);
		}
	}

	public void cancel() {
		// Only raises flags; aborted is raised only while busy, and stopped only while a request
		// is in progress.
		HttpTransport transport = this;
		if(this.busy) {
			transport.aborted = true;
		}

		if(this.inRequest) {
			this.stopped = true;
		}
	}

	public void onReady() {
		closeConnection();
	}

	/**
	 * Synchronized on this transport; passes the direction, the count done and the total to the
	 * listener's setVolume.
	 */
	public synchronized void reportProgress(boolean sending, int done, int total) {
		listener.setVolume(sending, done, total);
	}

	/**
	 * The unchecked cast to T makes the compiler treat the throw as unchecked, so any throwable
	 * leaves unchanged.
	 */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
