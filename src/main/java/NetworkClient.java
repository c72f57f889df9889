/*
 * Opens a stream connection on a background thread started by the constructor, reads
 * length-prefixed frames and hands each one to the callback. Requests are sent with the same
 * framing. The callback gets a one-byte 64 when connected and 127 when the connection fails, and
 * null when disconnect runs. The failure path then calls disconnect, so a failure delivers 127 and
 * then null. Each send method builds a body whose first byte is a message type and passes it to
 * sendRaw, which adds a two-byte big-endian length. Send failures are swallowed; only sendLogin
 * keeps the result, in registered.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class NetworkClient implements Runnable {
   /**
    * Trimmed address, passed to Connector.open by the reader thread.
    */
   String url;
   StreamConnection connection;
   OutputStream output;
   DataInputStream input;
   /**
    * disconnect sends it null once and then clears it.
    */
   Callback listener;
   /**
    * Shows only whether the login frame was written without error, not any reply.
    */
   boolean registered;

   public NetworkClient(String address, Callback handler) {
      // The thread starts inside the constructor, so the callback can fire before the caller's
      // next statement.
      this.url = address.trim();
      this.listener = handler;
      (new Thread(this)).start();
   }

   public void disconnect() {
      try {
         // The listener is notified and cleared before closing starts, so it gets null at most
         // once even if a close throws.
         if (this.listener != null) {
            this.listener.onMessage(null);
            this.listener = null;
         }

         if (this.connection != null) {
            // Setting connection to null also ends the read loop's condition. The streams are
            // closed only when a connection existed, and an exception stops any remaining closes.
            this.connection.close();
            this.connection = null;
            if (this.output != null) {
               this.output.close();
               this.output = null;
            }

            if (this.input != null) {
               this.input.close();
               this.input = null;
            }
         }
      } catch (Throwable t) {
      }

   }

   public void run() {
      try {
         // Blocks on the reader thread until the connection opens or fails.
         this.connection = (StreamConnection)Connector.open(this.url, Connector.READ_WRITE);
         this.input = this.connection.openDataInputStream();
         this.output = this.connection.openOutputStream();
         byte[] connected = new byte[]{64};
         this.listener.onMessage(connected);

         // Each incoming frame is prefixed by its length as a short
         while(this.connection != null) {
            // readShort is signed, so sizes 0 to 32767 read as sent. A size with the top bit set
            // is negative, its array allocation throws and the failure path runs. A size of 0
            // delivers an empty frame.
            int messageSize = this.input.readShort();
            byte[] frame = new byte[messageSize];
            this.input.readFully(frame);
            this.listener.onMessage(frame);
         }
      } catch (Throwable t) {
         if (this.listener != null) {
            byte[] failed = new byte[]{127};
            this.listener.onMessage(failed);
         }

         // Runs after 127 is sent, so the listener then receives null and is cleared.
         this.disconnect();
      }

   }

   public boolean sendRaw(byte[] data) {
      try {
         // The length goes out high byte first. For example, a 300-byte body is sent as 1 and 44,
         // then the body. Before the connection opens, output is null, this throws and false is
         // returned.
         this.output.write(255 & data.length >> 8);
         this.output.write(255 & data.length);
         this.output.write(data);
         this.output.flush();
         return true;
      } catch (Throwable t) {
         return false;
      }
   }

   /**
    * Body: type 1, a short 1, then user name, password and token as writeUTF strings. A
    * string over 65535 encoded bytes throws and nothing is sent.
    */
   public void sendLogin(String token, String userName, String password) {
      try {
         ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(byteOutput);
         dataOutput.write(1);
         dataOutput.writeShort(1);
         dataOutput.writeUTF(userName);
         dataOutput.writeUTF(password);
         dataOutput.writeUTF(token);
         this.registered = this.sendRaw(byteOutput.toByteArray());
      } catch (Throwable t) {
      }

   }

   public void sendGameRequest(int requestType, String param) {
      try {
         ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(byteOutput);
         // Type 2. param is written only for request types 4 and 6, so type 3 sends the body 2, 3.
         dataOutput.write(2);
         dataOutput.write(requestType);
         if (requestType == 4 || requestType == 6) {
            dataOutput.writeUTF(param);
         }

         this.sendRaw(byteOutput.toByteArray());
      } catch (Throwable t) {
      }

   }

   public void sendLeaveGame(long gameId) {
      try {
         ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(byteOutput);
         // Type 3 followed by the 8-byte game id.
         dataOutput.write(3);
         dataOutput.writeLong(gameId);
         this.sendRaw(byteOutput.toByteArray());
      } catch (Throwable t) {
      }

   }

   /**
    * chunkSize bytes are copied from payload, beginning at start. offset and chunkSize are sent as
    * shorts and flag as one byte.
    */
   public void sendChunk(long gameId, int offset, byte[] payload, int start, int chunkSize, int flag) {
      try {
         ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(byteOutput);
         // Type 4, 8-byte id, offset, size, payload bytes, then the flag byte.
         dataOutput.write(4);
         dataOutput.writeLong(gameId);
         dataOutput.writeShort(offset);
         dataOutput.writeShort(chunkSize);
         // With chunkSize 0, payload is not read, so it may be null.
         if (chunkSize > 0) {
            dataOutput.write(payload, start, chunkSize);
         }

         dataOutput.write(flag);
         this.sendRaw(byteOutput.toByteArray());
      } catch (Throwable t) {
      }

   }

   public void sendBytes(long gameId, byte[] data) {
      try {
         ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(byteOutput);
         // Type 6 with 8-byte id and the data length as a short. The short keeps only the low 16
         // bits, but every byte of data is written.
         dataOutput.write(6);
         dataOutput.writeLong(gameId);
         dataOutput.writeShort(data.length);
         dataOutput.write(data);
         this.sendRaw(byteOutput.toByteArray());
      } catch (Throwable t) {
      }

   }

   public void sendText(long gameId, String text) {
      try {
         ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(byteOutput);
         // writeUTF adds its own two-byte length before the bytes, so the text is prefixed twice.
         // For example, "hi" becomes 0, 2, 'h', 'i', and sendBytes puts the short 4 before that.
         dataOutput.writeUTF(text);
         this.sendBytes(gameId, byteOutput.toByteArray());
      } catch (Exception e) {
      }

   }

   public void sendOpenGame(long gameId) {
      try {
         ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(byteOutput);
         // Type 10 followed by the 8-byte game id.
         dataOutput.write(10);
         dataOutput.writeLong(gameId);
         this.sendRaw(byteOutput.toByteArray());
      } catch (Throwable t) {
      }

   }

   /**
    * fromStatus and toStatus are sent as single bytes, their low 8 bits. points must be at most
    * 255 bytes for its count byte to match, and null sends a count of 0.
    */
   public void sendGameStatus(long gameId, int fromStatus, int toStatus, byte[] points) {
      try {
         ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(byteOutput);
         dataOutput.write(7);
         dataOutput.writeLong(gameId);
         // For example, a fromStatus of 258 goes out as 2.
         dataOutput.write(fromStatus);
         dataOutput.write(toStatus);
         if (points == null) {
            dataOutput.write(0);
         } else {
            dataOutput.write(points.length);
            dataOutput.write(points);
         }

         this.sendRaw(byteOutput.toByteArray());
      } catch (Throwable t) {
      }

   }

   public void requestMyGames() {
      try {
         ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(byteOutput);
         // Type 9 alone, a one-byte body.
         dataOutput.write(9);
         this.sendRaw(byteOutput.toByteArray());
      } catch (Throwable t) {
      }

   }

   public void requestMyStats() {
      try {
         // Type 12 alone, built directly as a one-byte body.
         byte[] body = new byte[]{12};
         this.sendRaw(body);
      } catch (Throwable t) {
      }

   }

   public void sendRestartGame(long gameId) {
      try {
         ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(byteOutput);
         // Type 11 followed by the 8-byte game id.
         dataOutput.write(11);
         dataOutput.writeLong(gameId);
         this.sendRaw(byteOutput.toByteArray());
      } catch (Throwable t) {
      }

   }

   public void requestRankings(int count) {
      try {
         ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(byteOutput);
         dataOutput.write(13);
         // count is written as one byte, so 300 goes out as 44.
         dataOutput.write(count);
         this.sendRaw(byteOutput.toByteArray());
      } catch (Throwable t) {
      }

   }

   public void requestPlayers(int offset, int count) {
      try {
         ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(byteOutput);
         // Type 16, then offset and count as shorts.
         dataOutput.write(16);
         dataOutput.writeShort(offset);
         dataOutput.writeShort(count);
         this.sendRaw(byteOutput.toByteArray());
      } catch (Throwable t) {
      }

   }

   public void sendStatus(int status) {
      try {
         ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(byteOutput);
         dataOutput.write(17);
         // Type 17, with status written as one byte, its low 8 bits.
         dataOutput.write(status);
         this.sendRaw(byteOutput.toByteArray());
      } catch (Throwable t) {
      }

   }
}
