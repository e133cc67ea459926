/*
 * Parses a versioned binary score into a PlaybackController and into static playback state on
 * PlaybackView, PlaybackController, KeyboardState and AppConfig. readFromBytes wraps a byte array
 * and calls readHeader, which checks a ten-byte marker and reads the version and text fields. It
 * then calls readSong, which reads every later section strictly in stream order, each one gated by
 * a minimum version taken from the header. When smartStart is set, readSong instead reads two
 * embedded sub-scores through readTracks, which recurses into readFromBytes for each, and
 * mergeTracks joins their tracks. Much of the result lands in static fields, so each load replaces
 * what the previous load left there.
 */
package gogo.gogomusic.playback;

import gogo.gogomusic.common.SettingDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class ScoreLoader
{
  /**
   * Calls getKeyBytes on the controller and discards the result, so any effect lies in that
   * method; readSong calls this after all sections and extra data are read.
   */
  private static void clearSong(PlaybackController paramPlaybackController)
  {
    paramPlaybackController.getKeyBytes();
  }

  /**
   * Reads exactly paramInt bytes, looping because one read may return fewer than asked. A negative
   * length throws IOException, zero gives an empty array, and an early end of stream throws
   * EOFException. The initial capacity is capped at 8192 so a large declared length is not
   * allocated up front; for 20000 bytes the reads ask for 8192, 8192 and then 3616 if each call
   * fills its request.
   */
  private static byte[] readBytes(DataInputStream paramDataInputStream, int paramInt)
    throws IOException
  {
    if (paramInt < 0)
      throw new IOException();
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream(Math.min(paramInt, 8192));
    byte[] arrayOfByte = new byte[8192];
    int i = paramInt;
    while (i > 0)
    {
      int j = paramDataInputStream.read(arrayOfByte, 0, Math.min(i, arrayOfByte.length));
      if (j < 0)
        throw new EOFException();
      localByteArrayOutputStream.write(arrayOfByte, 0, j);
      i -= j;
    }
    return localByteArrayOutputStream.toByteArray();
  }

  /**
   * Joins the tracks of two parsed sub-scores into the first controller, with all segments of the
   * second argument first and then those of the third. It sets the static trackCount to their sum,
   * rebuilds PlaybackView.barSprites and labelOffsets from note 0 of each track in that order, and
   * takes length from getBpm of the first track's first note, so at least one track with a note 0
   * is needed.
   */
  private static void mergeTracks(PlaybackController paramPlaybackController1, PlaybackController paramPlaybackController2, PlaybackController paramPlaybackController3)
  {
    Vector localVector = new Vector();
    PlaybackController.trackCount = (paramPlaybackController2.getSegments().size() + paramPlaybackController3.getSegments().size());
    PlaybackView.barSprites = new Vector();
    PlaybackView.labelOffsets = new Vector();
    Enumeration localEnumeration = paramPlaybackController2.getSegments().elements();
    while (localEnumeration.hasMoreElements())
      localVector.addElement((NoteLine)localEnumeration.nextElement());
    localEnumeration = paramPlaybackController3.getSegments().elements();
    while (localEnumeration.hasMoreElements())
      localVector.addElement((NoteLine)localEnumeration.nextElement());
    // The loop leaves only through the i >= trackCount branch, which stores length and segments
    // once the sprite lists are complete.
    for (int i = 0; ; i++)
    {
      if (i >= PlaybackController.trackCount)
      {
        paramPlaybackController1.length = ((NoteLine)localVector.elementAt(0)).getNote(0).getBpm();
        paramPlaybackController1.setSegments(localVector);
        return;
      }
      NoteLine localNoteLine = (NoteLine)localVector.elementAt(i);
      PlaybackView.barSprites.addElement(localNoteLine.getNote(0).getBarSprite());
      PlaybackView.labelOffsets.addElement(localNoteLine.getNote(0).getLabelOffset());
    }
  }

  /**
   * 读取文件头：校验 "SMARTSCORE" 标记，再读取版本号和曲目信息
   * */
  public static void readHeader(DataInputStream paramDataInputStream, PlaybackController paramPlaybackController)
    throws IOException
  {
    try
    {
      byte[] arrayOfByte = new byte[10];
      // Fields come in a fixed order: ten marker bytes, a version int kept in index, then six
      // modified-UTF strings; no field can be reached without consuming the ones before it.
      paramDataInputStream.read(arrayOfByte);
      if ((arrayOfByte[0] != 'S') || (arrayOfByte[1] != 'M') || (arrayOfByte[2] != 'A') || (arrayOfByte[3] != 'R') || (arrayOfByte[4] != 'T') || (arrayOfByte[5] != 'S') || (arrayOfByte[6] != 'C') || (arrayOfByte[7] != 'O') || (arrayOfByte[8] != 'R') || (arrayOfByte[9] != 'E'))
          throw new IOException();
      paramPlaybackController.index = paramDataInputStream.readInt();
      paramPlaybackController.title = paramDataInputStream.readUTF();
      paramPlaybackController.artist = paramDataInputStream.readUTF();
      paramPlaybackController.album = paramDataInputStream.readUTF();
      paramPlaybackController.path =  paramDataInputStream.readUTF();
      paramPlaybackController.fileName = paramDataInputStream.readUTF();
      paramPlaybackController.genre = paramDataInputStream.readUTF();
      // bufferCount is present only from this version on; older files leave the field as it was.
      if (paramPlaybackController.index >= 16843264)
          paramPlaybackController.bufferCount = paramDataInputStream.readInt();
      System.out.println("ss version "+paramPlaybackController.index +","+paramPlaybackController.title);
    }
    catch (IOException localIOException)
    {
      // Any IOException from the reads or the marker check is replaced by a new one with no
      // message or cause, so callers learn only that the header failed.
      throw new IOException();
    }
  }

  /**
   * Reads two length-prefixed embedded scores, each a complete file with its own header, parses
   * them into the two controllers through readFromBytes, then reapplies view timing once both are
   * loaded. Any exception, checked or not, leaves unchanged through rethrow.
   */
  private static void readTracks(DataInputStream paramDataInputStream, PlaybackController paramPlaybackController1, PlaybackController paramPlaybackController2)
  {
    try
    {
      byte[] arrayOfByte = readBytes(paramDataInputStream, paramDataInputStream.readInt());
      readFromBytes(arrayOfByte, paramPlaybackController1);
      arrayOfByte = readBytes(paramDataInputStream, paramDataInputStream.readInt());
      readFromBytes(arrayOfByte, paramPlaybackController2);
      PlaybackView.applyTiming();
      return;
    }
    catch (Throwable localThrowable)
    {
      throw rethrow(localThrowable);
    }
  }

  /**
   * Reads everything after the header, using the version in index, which readHeader must have set,
   * to decide which sections exist; the stream has no section markers, so the reads must keep
   * exactly this order. paramDataInputStream2 carries extra data for ExtraDataLoader and may be
   * null, and an embedded extra-data block takes its place only when it is null.
   */
  public static void readSong(DataInputStream paramDataInputStream1, DataInputStream paramDataInputStream2, PlaybackController paramPlaybackController)
  {
      try
      {
          int i = paramPlaybackController.index;
          if (i >= 16843520)
          {
              // The option bytes fill the controller's existing buffer array, so how many are read
              // depends on that array's length; bytes 0 to 4 are flags, each honoured only from
              // its own minimum version.
              paramDataInputStream1.read(paramPlaybackController.buffer);
              if (paramPlaybackController.index >= 16909824)
              {
                  paramPlaybackController.looping = (paramPlaybackController.buffer[0] == 1);
                  paramPlaybackController.silent = (paramPlaybackController.buffer[1] == 1);
              }
              if (paramPlaybackController.index >= 16912640)
                  paramPlaybackController.smartStart = (paramPlaybackController.buffer[2] == 1);
              // flag is reset before the version check so an older file does not inherit the
              // previous song's value.
              PlaybackController.flag = 0;
              if (paramPlaybackController.index >= 16912896)
              {
                  PlaybackController.flag = paramPlaybackController.buffer[3];
                  KeyboardState.enabled = (paramPlaybackController.buffer[4] == 1);
              }
          }
          if ( i >= 16843776)
              PlaybackView.tickSpan = paramDataInputStream1.readInt();

          //试用版和高密度屏幕下按显示尺寸重设 tickSpan
          if (AppConfig.isTrial)
              PlaybackView.tickSpan = AppConfig.displayHeight >>> 2;
          // High density is checked after the trial rule, so it wins when both hold; a short side
          // of 1080 gives a tick span of 270, and a reported short side of 0 falls back to 480.
          if (AppConfig.highDensity){
              int w = SettingDevice.getShortSide();
              if(w ==0)
                  PlaybackView.tickSpan = 480;
              else
                  PlaybackView.tickSpan = w/4;
          }
          Vector localVector = new Vector();
          // A track count followed by that many tracks, each parsed by NoteLine.loadNotes with the
          // version so it can tell which fields are present.
          int trackCount = paramDataInputStream1.readInt();
          //读取每一个轨道
          for (int j = 0; j < trackCount; j++){
              NoteLine localNoteLine = new NoteLine();
              localNoteLine.loadNotes(paramDataInputStream1,i);
              localVector.addElement(localNoteLine);
          }

          // keyBytes is length-prefixed, and a length of zero or less skips it. bits takes bytes
          // 12 and 13 as a big-endian 16-bit value, with the high byte sign-extended and the low
          // byte masked: 0x01 and 0xE0 give 480.
          int keyBytesLen = paramDataInputStream1.readInt();
          if (keyBytesLen> 0)
          {
              paramPlaybackController.keyBytes = readBytes(paramDataInputStream1, keyBytesLen);
              paramPlaybackController.bits = ((paramPlaybackController.keyBytes[12] << 8) | 0xFF & paramPlaybackController.keyBytes[13]);
          }
          if ( i >= 16777472)
              paramPlaybackController.errorCount = paramDataInputStream1.readInt();
          // This int is read only to keep the stream aligned; its value is not used.
          if ( i >= 16843008)
              paramDataInputStream1.readInt();
          // Two optional blocks follow, converted by MidiConverter.convert with mode 0 for bytesQ
          // and 1 for bytesR. When looping or silent is set the block is read from the stream;
          // otherwise, if keyBytes exist, it is derived from them, and the flag is set only when
          // convert returned a different array. Its length comes from bytes 12 and 13 as for bits,
          // or 96 when the result is shorter than 14 bytes.
          if ( i >= 16909824)
          {
              if (paramPlaybackController.looping)
              {
                  paramPlaybackController.bytesQ = readBytes(paramDataInputStream1, paramDataInputStream1.readInt());
                  paramPlaybackController.bytesQ = engine.audio.midi.util.MidiConverter.convert(paramPlaybackController.bytesQ, 0);
                  if (paramPlaybackController.bytesQ.length < 14)
                      paramPlaybackController.qLength = 96;
                  else
                      paramPlaybackController.qLength = ((paramPlaybackController.bytesQ[12] << 8) | 0xFF & paramPlaybackController.bytesQ[13]);
              }
              else if (paramPlaybackController.keyBytes != null)
              {
                  byte[] arrayOfByte = engine.audio.midi.util.MidiConverter.convert(paramPlaybackController.keyBytes, 0);
                  if (arrayOfByte != paramPlaybackController.keyBytes)
                  {
                      paramPlaybackController.bytesQ = arrayOfByte;
                      if (paramPlaybackController.bytesQ.length < 14)
                          paramPlaybackController.qLength = 96;
                      else
                          paramPlaybackController.qLength = ((paramPlaybackController.bytesQ[12] << 8) | 0xFF & paramPlaybackController.bytesQ[13]);
                      paramPlaybackController.looping = true;
                  }
              }
              if (paramPlaybackController.silent)
              {
                  paramPlaybackController.bytesR = readBytes(paramDataInputStream1, paramDataInputStream1.readInt());
                  paramPlaybackController.bytesR = engine.audio.midi.util.MidiConverter.convert(paramPlaybackController.bytesR, 1);
                  if (paramPlaybackController.bytesR.length < 14)
                      paramPlaybackController.rLength = 96;
                  else
                      paramPlaybackController.rLength = ((paramPlaybackController.bytesR[12] << 8) | 0xFF & paramPlaybackController.bytesR[13]);
              }
              else if (paramPlaybackController.keyBytes != null)
              {
                  byte[] arrayOfByte = engine.audio.midi.util.MidiConverter.convert(paramPlaybackController.keyBytes, 1);
                  if (arrayOfByte != paramPlaybackController.keyBytes)
                  {
                      paramPlaybackController.bytesR = arrayOfByte;
                      if (paramPlaybackController.bytesR.length < 14)
                          paramPlaybackController.rLength = 96;
                      else
                          paramPlaybackController.rLength = ((paramPlaybackController.bytesR[12] << 8) | 0xFF & paramPlaybackController.bytesR[13]);
                      paramPlaybackController.silent = true;
                  }
              }
          }
          // trackCount is static, so every other reader sees the count of the most recently loaded
          // song.
          PlaybackController.trackCount = localVector.size();
          //smartStart 时释放已读轨道，改为读取两段子乐谱并合并
          if ( i >= 16912640 && paramPlaybackController.smartStart)
          {
              // The legacy note data of each top-level track is read only to move past it before
              // the tracks are released. This branch returns before the extra-data, clearSong and
              // checkSimpleMode steps of the other branch.
              for (int k = 0; ; k++)
              {
                  if (k >= PlaybackController.trackCount)
                  {
                      Enumeration localEnumeration2 = localVector.elements();
                      while (localEnumeration2.hasMoreElements())
                          ((NoteLine)localEnumeration2.nextElement()).release();
                      localVector.clear();
                      PlaybackController localPlaybackController1 = new PlaybackController();
                      PlaybackController localPlaybackController2 = new PlaybackController();
                      readTracks(paramDataInputStream1, localPlaybackController1, localPlaybackController2);
                      mergeTracks(paramPlaybackController, localPlaybackController1, localPlaybackController2);
                      return;
                  }
                  ((NoteLine)localVector.elementAt(k)).readNotesLegacy(paramDataInputStream1, i);
              }
          }else
          {
              // Sprite and label lists are rebuilt in track order from note 0 of each track, so
              // every track needs at least one note.
              PlaybackView.barSprites = new Vector();
              PlaybackView.labelOffsets = new Vector();
              for (int q = 0; q < PlaybackController.trackCount; q++)
              {
                  NoteLine localNoteLine2 = (NoteLine)localVector.elementAt(q);
                  PlaybackView.barSprites.addElement(localNoteLine2.getNote(0).getBarSprite());
                  PlaybackView.labelOffsets.addElement(localNoteLine2.getNote(0).getLabelOffset());
              }
              if (i >= 16912384){
                  for (int t = 0; t < PlaybackController.trackCount; t++)
                      ((NoteLine)localVector.elementAt(t)).readNotesLegacy(paramDataInputStream1, i);
              }
              // length comes from getBpm of the first track's first note, so a song with no tracks
              // cannot get past this point.
              paramPlaybackController.length = ((NoteLine)localVector.elementAt(0)).getNote(0).getBpm();
              paramPlaybackController.setSegments(localVector);
              PlaybackView.applyTiming();
              // The embedded extra-data block is length-prefixed and becomes the extra stream only
              // when the caller passed none and the length is positive; readFromBytes always
              // passes null, so for it this block is the only source of extra data.
              if ( i >= 16978432)
              {
                  int u = paramDataInputStream1.readInt();
                  if ((paramDataInputStream2 == null) && (u > 0))
                  {
                      byte[] arrayOfByte = readBytes(paramDataInputStream1, u);
                      paramDataInputStream2 = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
                  }
              }
              if ( i >= 16978688)
              {
                  // Four view offsets, read in this fixed order.
                  PlaybackView.offsetA = paramDataInputStream1.readInt();
                  PlaybackView.offsetB = paramDataInputStream1.readInt();
                  PlaybackView.offsetC = paramDataInputStream1.readInt();
                  PlaybackView.offsetD = paramDataInputStream1.readInt();
              }
              // These per-item passes read one value per track, score line or note event in this
              // nesting order, so changing a loop order would pair values with the wrong items.
              if ( i >= 17044224)
                  for (int v = 0; v < PlaybackController.trackCount; v++)
                      ((NoteLine)localVector.elementAt(v)).readNotes(paramDataInputStream1);
              if ( i >= 17044480)
              {
                  for (int w = 0; w < PlaybackController.trackCount; w++)
                  {
                      Vector localVector1 = ((NoteLine)localVector.elementAt(w)).getNotes();
                      int i3 = 0;
                      for (int i4 = 0; i4 < localVector1.size(); i4++)
                      {
                          ScoreLine localScoreLine2 = (ScoreLine)localVector1.elementAt(i4);
                          // For read values 120, 0, -5, 200 the offsets set are 120, 120, 120,
                          // 200; non-positive values before the first positive one give 0.
                          int i5 = paramDataInputStream1.readInt();
                          //非正值沿用上一个偏移
                          if (i5 > 0)
                              i3 = i5;
                          localScoreLine2.setScrollOffset(i3);
                      }
                  }
              }
              if ( i >= 17044496)
              {
                  // One kind byte per note event, across every score line of every track;
                  // localVector.size() equals trackCount here.
                  for (int m = 0; m < localVector.size(); m++)
                  {
                      Vector localVector2 = ((NoteLine)localVector.elementAt(m)).getNotes();
                      for (int n = 0; n < localVector2.size(); n++)
                      {
                          Vector localVector3 = ((ScoreLine)localVector2.elementAt(n)).getNotes();
                          for (int i1 = 0; i1 < localVector3.size(); i1++)
                              ((NoteEvent)localVector3.elementAt(i1)).kind = paramDataInputStream1.readByte();
                      }
                  }
              }
              // ExtraDataLoader receives the extra stream, which may still be null.
              ExtraDataLoader.load(paramDataInputStream2);
              clearSong(paramPlaybackController);
              checkSimpleMode(paramPlaybackController);
              return;
          }
      }
      catch (Throwable localThrowable)
      {
          throw rethrow(localThrowable);
      }
  }

  public static void readFromBytes(byte[] paramArrayOfByte, PlaybackController paramPlaybackController)
    throws IOException
  {
    DataInputStream localDataInputStream1 = new DataInputStream(new ByteArrayInputStream(paramArrayOfByte));
    DataInputStream localDataInputStream2 = null;
    readHeader(localDataInputStream1, paramPlaybackController);
    readSong(localDataInputStream1, localDataInputStream2, paramPlaybackController);
    localDataInputStream1.close();
  }

  /**
   * Averages notes per beat width over the non-empty score lines of segment 0 and turns
   * AppConfig.debugEnabled on when that average is at most 1. Empty lines add 0 to the sum and are
   * not counted, and when no line has notes the flag stays false. Lines with 3 notes over width 4
   * and 1 note over width 2 give (0.75 + 0.5) / 2 = 0.625, so the flag is set.
   */
  private static void checkSimpleMode(PlaybackController paramPlaybackController)
  {
    AppConfig.debugEnabled = false;
    float f1 = 0.0F;
    int i = 0;
    Enumeration localEnumeration = paramPlaybackController.getSegment(0).getNotes().elements();
    while (true)
    {
      if (!localEnumeration.hasMoreElements())
        for (float f2 = f1 / i; ; f2 = 2.0F)
        {
          if ((i <= 0) || (f2 > 1.0F))
            return;
          AppConfig.debugEnabled = true;
          return;
        }
      ScoreLine localScoreLine = (ScoreLine)localEnumeration.nextElement();
      f1 = f1 + (float) localScoreLine.getNotes().size() / localScoreLine.getBeatWidth();
      if (localScoreLine.getNotes().size() > 0)
        i++;
    }
  }

  //不声明地抛出受检异常
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T
  {
    // The cast to T is unchecked and erased, so the original Throwable is thrown as it is,
    // unwrapped; the RuntimeException return type only lets callers write throw rethrow(e) so the
    // compiler sees the path end.
    throw (T) paramThrowable;
  }
}
