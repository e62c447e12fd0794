package cn.solrelin.application.mouse.connection;

import cn.solrelin.application.mouse.common.Packet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

final class FileSendThread extends Thread
{
  private final File file;
  final ConnectionThread owner;

  FileSendThread(ConnectionThread connectionThread, File file)
  {
    this.owner = connectionThread;

    this.file = file;
  }

  @Override
  public final void run()
  {
    File lockFile = this.owner.service.context.getFileStreamPath("MYFILE@PC.LOCK");
    BufferedInputStream input = null;
    boolean locked = false;
    try
    {
      // Creating the lock fails when another transfer holds it.
      if (!lockFile.createNewFile())
      {
        // Another transfer is in progress.
        this.owner.output.write(new Packet(1286, 281474976710656L).toBytes());
        return;
      }
      locked = true;
      byte[] packetBuffer = new byte[1030];
      int fileLength = (int) this.file.length();
      Packet header = new Packet(1286, 72057594037927936L);
      header.setDataLength(fileLength);
      this.owner.output.write(header.toBytes());
      this.owner.service.sendMessage(9, 1, 0, null);
      input = new BufferedInputStream(new FileInputStream(this.file));
      // Newer peers expect each chunk prefixed with a 6-byte header.
      boolean chunked = this.owner.service.protocolLevel >= 2;
      // Clears any earlier pause, so only a pause during this send cancels it.
      this.owner.paused = false;
      boolean cancelled = false;
      int lastProgress = 0;
      int sent = 0;
      do
      {
        // Data is read at offset 6 so the chunk header fits in front and both go out in one write.
        // Example: 1024 bytes read give length bytes 00 00 04 00 and a 1030-byte write.
        int read = input.read(packetBuffer, 6, 1024);
        if (read < 0 || !this.owner.running)
          break;
        int offset;
        if (chunked)
        {
          offset = 0;
          // A cancel sends only a header with flag 1 and zero length, and the loop ends after that
          // write.
          cancelled = this.owner.paused;
          if (cancelled)
          {
            packetBuffer[0] = 0;
            packetBuffer[1] = 1;
            packetBuffer[2] = 0;
            packetBuffer[3] = 0;
            packetBuffer[4] = 0;
            packetBuffer[5] = 0;
            read = 6;
          }
          else
          {
            packetBuffer[0] = 0;
            packetBuffer[1] = 0;
            packetBuffer[2] = (byte) (read >> 24 & 0xff);
            packetBuffer[3] = (byte) (read >> 16 & 0xff);
            packetBuffer[4] = (byte) (read >> 8 & 0xff);
            packetBuffer[5] = (byte) (read >> 0 & 0xff);
            sent += read;
            read += 6;
          }
        }
        else
        {
          // Without chunking the header space is skipped and only the data is written; paused is
          // not checked.
          offset = 6;
          sent += read;
        }
        this.owner.output.write(packetBuffer, offset, read);
        this.owner.output.flush();
        // Example: fileLength 2048 and sent 1024 give 49; the +1 keeps the loop below 100, which
        // is sent only after the loop.
        int progress = (int) (sent * 100.0F / (fileLength + 1));
        if (lastProgress < progress)
        {
          this.owner.service.sendMessage(9, 1, progress, null);
          lastProgress = progress;
        }
      } while (!cancelled);
      if (this.owner.running)
      {
        if (cancelled)
        {
          this.owner.paused = false;
          this.owner.service.sendMessage(9, 1, -1, null);
        }
        else
        {
          this.owner.service.sendMessage(9, 1, 100, null);
        }
      }
      // On normal completion the lock is deleted here, so the finally block sends no -1; after an
      // IOException the lock is still present and the finally block reports the failure.
      if (lockFile.exists())
        lockFile.delete();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      if (3000 == this.owner.port)
        this.owner.service.connectionFailed(0);
      else
        this.owner.service.retryConnect();
    }
    finally
    {
      if (input != null)
      {
        try
        {
          input.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      // only this transfer's own lock is released here
      if (locked && lockFile.exists())
      {
        lockFile.delete();
        this.owner.service.sendMessage(9, 1, -1, null);
      }
    }
  }
}
