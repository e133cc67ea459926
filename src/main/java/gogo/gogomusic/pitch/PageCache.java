/*
 * Holds one bar of a score with its tempo, images and notes, reads it from a versioned binary
 * stream and paints it, its cursor and its note icons onto a Canvas2. readState fills tempo,
 * sizes, the two image boxes and the base note list, then derives duration and scale; readExtra
 * and setMarginTop supply the margins that scale and the cursor positions subtract. Note groups
 * keyed by an id hold copies of the base notes; advance removes played notes from the current
 * group and findFirstNote reports the next one. Layout comes from shared statics in AppConfig,
 * BaseScoreView, ReelController and PlaybackEngine.
 */
package gogo.gogomusic.pitch;

import gogo.gogomusic.common.SettingDevice;

import app.device.link.SharedState;
import gogo.gogomusic.playback.PositionListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class PageCache {
   /**
    * Drawing origin: posY is added to the vertical position by every draw method, while posX is
    * the left edge for drawSegments, drawNotes and drawPlayIcon.
    */
   protected int posX;
   protected int posY;
   /**
    * Current tempo in beats per minute; savedBpm keeps the value read from the stream so resetBpm
    * can undo setBpm.
    */
   protected int bpm;
   protected int savedBpm;
   /**
    * Returned by getBeats; divides the bar duration in updateDuration and sets the note grid in
    * drawSegments.
    */
   protected int beatsPerBar;
   /**
    * Returned by getCounter; the number of equal steps the drawable width is split into for beat
    * cursors and scale, and its half is the boundary used by isSecondHalf.
    */
   protected int beatCount;
   /**
    * imageA is the bar body drawn by drawRow and drawNotes, with its width forced to totalLength
    * in readState; imageB holds the image built from extraBytes.
    */
   protected Box imageA;
   private Box imageB;
   private byte[] extraBytes;
   /**
    * Distance from a row top to the header icon's reference line, enlarged in readState when
    * AppConfig.enlarged is set.
    */
   protected int size;
   private byte[] rawData;
   /**
    * Pixel width of the bar, used for the right bar line and, less both margins, for the beat step
    * and scale.
    */
   protected int totalLength;
   /**
    * Bar duration in milliseconds: tempo times four over beats.
    */
   protected long duration;
   /**
    * Pixels per unit of cell.position, used by the continuous cursor in drawMarkers.
    */
   protected float scale;
   /**
    * Base notes read by readState; removeNote moves entries into removedNotes and restorePending
    * moves them back to the end of this list.
    */
   private Vector<NoteEvent> notes;
   private Vector<NoteEvent> removedNotes;
   /**
    * Per-id note lists, each holding copies of the base notes made by addGroup or entries read by
    * readGroups.
    */
   private Vector<NoteGroup> groups;
   /**
    * marginTop already includes the 15 pixels added by setMarginTop; both margins are subtracted
    * from totalLength before it is divided into beats.
    */
   private int marginTop;
   private int marginBottom;
   /**
    * Extra vertical shift applied only by drawPlayIcon.
    */
   private int yOffset;
   private boolean flag = false;
   /**
    * Second argument to NoteEvent.pitchLevel when pitch marks are drawn.
    */
   protected int mark;
   private Vector<Integer> pendingIndexes;
   private int startOffset;
   /**
    * Horizontal shift of the header cursor in drawHeader; clearGroups resets it to 0.
    */
   private int extraOffset;
   /**
    * Shared by all instances; when set, the iOS cursor position is passed to it instead of being
    * drawn.
    */
   public static PositionListener scoreDialog;

   public PageCache() {
      // The image implementation is picked by class name for the running platform.
      if(AppConfig.counter == 3) {
         // On iOS no fallback is tried, so if this class cannot be loaded imageA and imageB stay
         // null and any draw that reads them throws NullPointerException.
         try {
            Class cls = Class.forName("gogo.gogomusic.ios.SSImageImpl");
            this.imageA = (Box)cls.newInstance();
            this.imageB = (Box)cls.newInstance();
            AppConfig.osName = "IOS";
         } catch (Exception ignored) {
            ;
         }
      } else {
         Class cls = null;

         // cls stays null only when Class.forName throws; a failure in newInstance leaves cls set,
         // so the Android class is then not tried.
         try {
            cls = Class.forName("gogo.gogomusic.app.SSImageImpl");
            this.imageA = (Box)cls.newInstance();
            this.imageB = (Box)cls.newInstance();
            AppConfig.osName = "Windows";
            // counter records the platform found: 1 here and 2 for Android, while 3 selects the
            // iOS branch above and the iOS cursor paths in drawMarkers and drawHeader.
            AppConfig.counter = 1;
         } catch (Exception ignored) {
            ;
         }

         if(cls == null) {
            try {
               cls = Class.forName("gogo.gogomusic.pets.android.ImageFrame");
               this.imageA = (Box)cls.newInstance();
               this.imageB = (Box)cls.newInstance();
               AppConfig.osName = "Android";
               AppConfig.counter = 2;
            } catch (Exception ignored) {
               ;
            }
         }
      }

      // The lists are created even when no image class could be loaded.
      this.notes = new Vector();
      this.removedNotes = new Vector();
      this.groups = new Vector();
   }

   private void updateDuration() {
      // Example: bpm 120 gives a tempo of 500 ms, and with 4 beats the duration is 500 * 4 / 4 =
      // 500, while 8 beats give 250. A beats value of 0 throws ArithmeticException.
      this.duration = this.getTempo() * 4L / (long)this.getBeats();
   }

   private void updateScale() {
      // rate ties the bar duration to BaseScoreView.tickDelay, so scale depends on duration and
      // duration has to be current before this runs.
      float rate = this.duration / BaseScoreView.tickDelay;
      // The drawable width less both margins is split by integer division into getCounter steps,
      // then divided by rate. Example: totalLength 415, marginTop 15, marginBottom 0 and a counter
      // of 4 give a step of 100 before the rate division. A counter of 0 throws
      // ArithmeticException.
      this.scale = (this.totalLength - this.marginTop - this.marginBottom) / this.getCounter() / rate;
   }

   public int getSize() {
      return this.size;
   }

   public void drawSegments(Canvas2 canvas, int index) {
      Vector<NoteEvent> segments = null;
      int viewWidth = canvas.getViewWidth();
      int imageWidth = this.imageA.getWidth();
      int y = this.posY;
      int x = this.posX;
      int counter = this.getCounter();
      int beats = this.getBeats();
      // A bar spans length grid units: with 4 beats and a counter of 4 that is 64 / 4 * 4 = 64, so
      // a note starting at 16 in a 400-pixel image lands at 16 * 400 / 64 = 100 pixels, plus x and
      // 10. Beats of 0 throw here, and beats above 64 make length 0, which throws in the loop when
      // notes exist.
      int length = 64 / beats * counter;
      segments = this.getNotes();
      if(segments != null && segments.size() > 0) {
         // The 100-pixel drop applies only when there is at least one note to draw.
         y = y + 100;
         Iterator<NoteEvent> iterator = segments.iterator();

         while(iterator.hasNext()) {
            NoteEvent ne = iterator.next();
            int noteX = ne.start * imageWidth / length + x;
            int noteWidth = ne.length * imageWidth / length;
            noteX = noteX + 10;
            // Draws only notes that overlap the horizontal range from 0 to viewWidth.
            if(noteX < viewWidth && noteX + noteWidth > 0) {
               ne.draw(canvas, noteX, y, noteWidth);
            }
         }
      }

   }

   /**
    * Stream errors are rethrown unchecked through sneakyThrow, so an IOException reaches the
    * caller even though none is declared.
    */
   public void readExtra(DataInputStream stream, int version) {
      try {
         // Margins exist in the stream only from this version on; for older data nothing is read
         // and marginTop keeps its current value, which on a new object is 0 without the 15 that
         // setMarginTop adds.
         if(version >= 0x1021000) {
            this.setMarginTop(stream.readInt());
            this.marginBottom = stream.readInt();
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }

   }

   /**
    * Reads in a fixed order: bpm, beatCount, beatsPerBar, a length-prefixed extra block, size, a
    * length-prefixed raw block, totalLength, then version-gated notes and two skipped ints, so
    * every step must stay in this order to keep the stream aligned.
    */
   public void readState(DataInputStream stream, int version) {
      try {
         // savedBpm takes the same value so resetBpm can return to it after setBpm.
         this.savedBpm = this.bpm = stream.readInt();
         this.beatCount = stream.readInt();
         this.beatsPerBar = stream.readInt();
         int length = stream.readInt();
         // A zero or negative length skips the block, leaving extraBytes and imageB as they were.
         if(length > 0) {
            this.extraBytes = readBytes(stream, length);
            this.imageB.setImage(this.extraBytes);
            if(AppConfig.enlarged) {
               // Enlarged mode scales by 1.5 through x + (x >> 1), so 100 becomes 150. The resized
               // bytes are reloaded so that imageB matches extraBytes, and the shared baseWidth
               // is set to 150 for every view.
               this.extraBytes = this.imageB.render(this.extraBytes, this.imageB.getWidth() + (this.imageB.getWidth() >> 1), this.imageB.getHeight() + (this.imageB.getHeight() >> 1));
               this.imageB.setImage(this.extraBytes);
               BaseScoreView.baseWidth = 150;
            }
         }

         this.size = stream.readInt();
         if(AppConfig.enlarged) {
            // Small screens scale size by 1.5 and subtract 3, so 100 becomes 147; otherwise the
            // shift is the screen size over 4 minus 370, so 100 with a screen size of 1600 becomes
            // 130.
            this.size = AppConfig.screenHeight < 380?(this.size = this.size + (this.size >> 1)) - 3:this.size + (SettingDevice.getScreenSize() / 4 - 370);
         }

         length = stream.readInt();
         // Unlike the extra block, a negative length here makes readBytes throw IOException, and 0
         // gives an empty array.
         this.rawData = readBytes(stream, length);
         this.totalLength = stream.readInt();
         if(AppConfig.enlarged) {
            // A width of 200 becomes 300, and the raw bytes are rendered at that width.
            this.totalLength = this.totalLength + (this.totalLength >> 1);
            this.rawData = this.imageA.render(this.rawData, this.totalLength, 0);
         }

         // imageA takes its width from totalLength, so drawing uses the enlarged width when
         // enlarged mode is on.
         this.imageA.setWidth(this.totalLength);
         int count;
         if(version >= 0x1010500) {
            count = stream.readInt();

            // Notes are appended to the existing list, so a second readState adds to the notes of
            // the first.
            for(int i = 0; i < count; ++i) {
               NoteEvent event = new NoteEvent();
               event.readVersioned(stream, version);
               this.notes.addElement(event);
            }
         }

         if(version >= 0x1020800) {
            // Two ints present in newer streams are read and discarded to keep the stream position
            // aligned for later reads.
            stream.readInt();
            stream.readInt();
         }

         // Duration must be computed before scale, which divides by a rate derived from it.
         this.updateDuration();
         this.updateScale();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public void setMarginTop(int value) {
      if(AppConfig.enlarged) {
         value = value + (value >> 1);
      }

      // Enlarged mode scales by 1.5 before the fixed 15 is added, so 20 becomes 45, otherwise 35.
      // The new margin reaches scale only on the next updateScale, through setBpm, resetBpm or
      // readState.
      this.marginTop = value + 15;
   }

   /**
    * Reads one boolean later returned by isFlag; errors are rethrown unchecked.
    */
   public void readFlag(DataInputStream stream) {
      try {
         this.flag = stream.readBoolean();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Duration is recomputed only on a real change, but scale is always recomputed so margin or
    * length changes since the last update take effect; savedBpm is untouched. A bpm of 0 makes
    * getTempo divide by zero in floating point, and the infinite result converts to
    * Long.MAX_VALUE.
    */
   public void setBpm(int value) {
      if(this.bpm != value) {
         this.bpm = value;
         this.updateDuration();
      }

      this.updateScale();
   }

   public void setYOffset(int value) {
      this.yOffset = value;
   }

   public void setPosX(int value) {
      this.posX = value;
   }

   public void setPosY(int y) {
      this.posY = y;
   }

   public void drawPlayIcon(Canvas2 canvas) {
      Object image = BaseScoreView.playIcon;
      if(image != null) {
         // The icon sits 20 pixels right of posX and 40 above posY, shifted by yOffset; nothing is
         // drawn while BaseScoreView.playIcon is null.
         canvas.drawBitmap(image, this.posX + 20, this.posY - 40 + this.yOffset);
      }

   }

   public void drawPlayMarker(Canvas2 canvas, Cell cell) {
      int quarter = canvas.getViewHeight() >> 2;
      int rowOffset = cell.line * quarter << 1;
      int x = cell.x;
      int y = cell.y + this.posY;
      Object image = BaseScoreView.playIcon;
      if(image != null) {
         x = x + 20;
         canvas.drawBitmap(image, x, y + rowOffset);
      }

   }

   /**
    * In follow mode only the header cursor is drawn, and only for the last row; otherwise a red
    * cursor is drawn either continuously from cell.position through scale or stepped by whole
    * beats.
    */
   public void drawMarkers(Canvas2 canvas, int row, Cell cell) {
      if(BaseScoreView.followEnabled && BaseScoreView.followActive) {
         if(row == ReelController.layoutMode - 1) {
            this.drawHeader(canvas, cell);
         }

         return;
      }

      int viewHeight = canvas.getViewHeight();
      if(AppConfig.fixedHeightMode) {
         viewHeight = AppConfig.fixedHeight;
      }

      int quarter = viewHeight >> 2;
      int rowOffset = cell.line * quarter << 1;
      int posX = cell.x;
      int top = cell.y + this.posY;
      // In layout mode 1 a row fills half the view, so the visibility test uses a doubled height.
      if(ReelController.layoutMode == 1) {
         quarter <<= 1;
      }

      if(this.isVisible(rowOffset, quarter, viewHeight)) {
         canvas.setColor(0xFC2D2B);
         // The continuous cursor needs a nonzero cursorMode and a view taller than 600; otherwise
         // the cursor snaps to beats.
         if(ReelController.cursorMode != 0 && viewHeight > 600) {
            int lineY;
            int cursorX;
            int lineHeight;
            // iOS draws only for row 1, 250 pixels higher, and hands the point to scoreDialog when
            // one is set.
            if(AppConfig.counter == 3) {
               if(row != 1) {
                  return;
               }

               lineY = cell.headerHeight + 1 + top + rowOffset - 250;
               if(scoreDialog != null) {
                  // x is posX plus marginTop less 1 plus the truncated cell.position * scale; with
                  // marginTop 15 and scale 2.5, position 40 gives posX + 114.
                  scoreDialog.onPosition(posX + this.marginTop - 1 + (int)(cell.position * this.scale), lineY);
               } else {
                  cursorX = posX + this.marginTop - 1 + (int)(cell.position * this.scale);
                  lineHeight = (viewHeight >>> 1) - 50;
                  canvas.fillRect(cursorX, lineY, 2, lineHeight);
               }
            } else if(row == 0) {
               lineY = cell.headerHeight + 1 + top + rowOffset;
               canvas.fillRect(posX + this.marginTop - 1 + (int)(cell.position * this.scale), lineY - 10, 2, 280);
            } else {
               lineY = cell.headerHeight + 1 + top + rowOffset + 33;
               if(quarter > 300) {
                  cursorX = posX + this.marginTop - 1 + (int)(cell.position * this.scale);
                  int startY = top + rowOffset - 33;
                  lineHeight = lineY - top - rowOffset + 60;
                  canvas.fillRect(cursorX, startY, 2, lineHeight);
               } else {
                  cursorX = posX + this.marginTop - 1 + (int)(cell.position * this.scale);
                  int startY = top + rowOffset - 7;
                  lineHeight = lineY - top - rowOffset + 25;
                  canvas.fillRect(cursorX, startY, 2, lineHeight);
               }
            }
         } else {
            // Example: totalLength 415, marginTop 15, marginBottom 0 and a counter of 4 give a
            // step of 100, so beat 2 puts the cursor at posX + 14 + 200.
            int step = (this.getTotalLength() - this.marginTop - this.marginBottom) / this.getCounter();
            int lineY;
            if(row == 0) {
               lineY = cell.headerHeight + 1 + top + rowOffset;
               canvas.fillRect(posX + this.marginTop - 1 + step * cell.beat, lineY - 10, 2, quarter);
            } else {
               lineY = cell.headerHeight + 1 + top + rowOffset + 33;
               canvas.fillRect(posX + this.marginTop - 1 + step * cell.beat, top + rowOffset, 2, lineY - top - rowOffset + 20);
            }
         }

      }
   }

   /**
    * Vertical overlap test: the span from posY + offset down by height must end below 0 and start
    * above viewHeight. Example: posY -500, offset 400 and height 200 span -100 to 100 and count as
    * visible in an 800-pixel view.
    */
   public boolean isVisible(int offset, int height, int viewHeight) {
      return this.posY + offset + height > 0 && this.posY + offset < viewHeight;
   }

   /**
    * Strictly greater than half the counter with integer halving: a counter of 4 puts beats 3 and
    * 4 in the second half, a counter of 3 puts beats 2 and 3.
    */
   public boolean isSecondHalf(Cell cell) {
      return cell.beat > this.getCounter() >> 1;
   }

   /**
    * Clears the header column from x 0 to baseWidth with the current color, then draws the box
    * image near the bottom of the row; the clear happens even when the image is null or the box
    * size is skipped.
    */
   protected void drawIcon(Canvas2 canvas, Box box, int offset, int height) {
      canvas.fillRect(0, this.posY + offset, BaseScoreView.baseWidth, height);
      Object image = box.image;
      int boxHeight = box.getHeight();
      int y;
      int x;
      if(AppConfig.enlarged) {
         y = this.posY + offset + this.size - 36;
         if(image == null) {
            return;
         }

         // readState sets baseWidth to 150 in enlarged mode when it loads extra bytes, which puts
         // the icon at x 0.
         x = BaseScoreView.baseWidth - 150;
      } else if(boxHeight == 100) {
         y = this.posY + offset + this.size - 24;
         if(image == null) {
            return;
         }

         if(!AppConfig.compactHeader) {
            x = BaseScoreView.baseWidth - 100;
         } else {
            x = BaseScoreView.baseWidth - 99;
         }
      } else {
         // Other heights draw only in layout mode 1 or when the box is 135 high.
         if(ReelController.layoutMode != 1 && boxHeight != 135) {
            return;
         }

         y = this.posY + offset + this.size - 23;
         if(image == null) {
            return;
         }

         if(!AppConfig.compactHeader) {
            x = BaseScoreView.baseWidth - 100;
         } else {
            x = BaseScoreView.baseWidth - 99;
         }
      }

      canvas.drawBitmap(image, x, y);
   }

   /**
    * Draws one bar of a multi-line layout: the bar image in white, the header icon, clearing fills
    * past the end of a line, black bar lines sized by row height, and the note icons of the group
    * matching groupId.
    */
   public void drawRow(boolean merged, Canvas2 canvas, int row, Cell cell, int groupId, Cell nextCell, int itemCount) {
      int height = canvas.getViewHeight();
      if(AppConfig.fixedHeightMode) {
         height = AppConfig.fixedHeight;
      }

      int quarter = height >> 2;
      int rowOffset = cell.line * quarter << 1;
      int startX = cell.x;
      int top = cell.y + this.posY;
      if(ReelController.layoutMode == 1) {
         quarter <<= 1;
      }

      if(!this.isVisible(rowOffset, quarter, height)) {
         return;
      }

      boolean isSelection = false;
      // A row counts as a selection when it is the last row of the layout and the image is more
      // than 2 pixels taller than the row; the image is then aligned to the row bottom and extends
      // upward.
      if(quarter + 2 < this.imageA.getHeight() && ReelController.layoutMode == row + 1) {
         isSelection = true;
      }

      canvas.setColor(0xFFFFFF);
      if(AppConfig.enlarged) {
         canvas.drawBitmap(this.imageA.image, startX, top + rowOffset + 1);
      } else {
         if(isSelection) {
            canvas.drawBitmap(this.imageA.image, startX, top + rowOffset + 1 + quarter - this.imageA.getHeight());
         } else {
            canvas.drawBitmap(this.imageA.image, startX, top + rowOffset + 1);
         }

         // Fixed-height mode fills the space below the image down to the row height.
         if(AppConfig.fixedHeightMode) {
            int imageHeight = this.imageA.getHeight();
            canvas.fillRect(startX, top + rowOffset + 1 + imageHeight, this.imageA.getWidth(), quarter - imageHeight);
         }
      }

      // Only the first cell of a line, which starts at baseWidth, draws the header icon.
      if(startX == BaseScoreView.baseWidth) {
         if(isSelection) {
            this.drawIcon(canvas, cell.box, rowOffset - 7, quarter);
         } else {
            this.drawIcon(canvas, cell.box, rowOffset, quarter);
         }
      }

      if(AppConfig.compactHeader && startX == 100) {
         canvas.fillRect(0, top + rowOffset, 100, quarter);
      }

      if(ReelController.layoutMode == 1) {
         canvas.fillRect(startX, top + rowOffset + 1 + this.imageA.getHeight(), this.imageA.getWidth(), (height >> 1) - this.imageA.getHeight());
      }

      // A next cell on another line means this cell ends its line, so the rest of the line up to
      // the view's right edge is cleared.
      if(nextCell != null && nextCell.line != cell.line) {
         int left = this.imageA.getWidth() + startX;
         int rowTop = top + rowOffset;
         if(isSelection) {
            canvas.fillRect(left, rowTop - 6, canvas.getViewWidth() - left, quarter + 7);
         } else {
            canvas.fillRect(left, rowTop + 1, canvas.getViewWidth() - left, quarter);
         }
      } else if(nextCell == null) {
         int left = this.imageA.getWidth() + startX;
         int rowTop = top + rowOffset;
         int imgTop = rowTop + 1 + this.imageA.getHeight();
         if(quarter > 160) {
            if(isSelection) {
               canvas.fillRect(left, rowTop - 13, canvas.getViewWidth() - left, quarter + 24);
            } else {
               canvas.fillRect(left, rowTop + 1, canvas.getViewWidth() - left, quarter + 10);
            }
         } else {
            canvas.fillRect(left, rowTop + 1, canvas.getViewWidth() - left, quarter);
         }

         if(ReelController.layoutMode == row + 1 && (!merged || itemCount == 0)) {
            canvas.fillRect(0, imgTop, canvas.getViewWidth(), height - imgTop);
         }
      }

      canvas.setColor(0);
      // Layout modes above 1 draw left and right bar lines; layout mode 1 draws only the right
      // one, and only when the doubled row height exceeds 330.
      if(ReelController.layoutMode > 1) {
         if(row == 0) {
            int lineY;
            if(quarter > 300) {
               lineY = cell.headerHeight + 11 + top + rowOffset;
            } else {
               lineY = cell.headerHeight + 1 + top + rowOffset;
            }

            // With a compact header the first cell's left line moves 100 pixels left.
            if(AppConfig.compactHeader && startX == BaseScoreView.baseWidth) {
               canvas.fillRect(startX - 100, lineY, 1, quarter - cell.headerHeight - 1);
            } else {
               canvas.fillRect(startX, lineY, 1, quarter - cell.headerHeight - 1);
            }

            canvas.fillRect(this.totalLength + startX, lineY, 1, quarter - cell.headerHeight - 1);
         } else {
            int lineEnd = cell.headerHeight + 1 + top + rowOffset + 33;
            if(AppConfig.compactHeader && startX == BaseScoreView.baseWidth) {
               if(quarter > 300) {
                  canvas.fillRect(startX - 100, top + rowOffset, 1, lineEnd - top - rowOffset + 46);
               } else {
                  canvas.fillRect(startX - 100, top + rowOffset, 1, lineEnd - top - rowOffset + 12);
               }
            } else if(isSelection) {
               canvas.fillRect(startX, top + rowOffset - 7, 1, lineEnd - top - rowOffset);
            } else {
               canvas.fillRect(startX, top + rowOffset, 1, lineEnd - top - rowOffset);
            }

            if(AppConfig.enlarged) {
               canvas.fillRect(this.totalLength + startX, top + rowOffset, 1, this.imageA.bottom + 1);
            } else if(quarter > 160) {
               if(quarter > 300) {
                  canvas.fillRect(this.totalLength + startX, top + rowOffset, 1, lineEnd - top - rowOffset + 46);
               } else if(quarter > 180) {
                  if(AppConfig.counter == 3 || SharedState.enabled) {
                     canvas.fillRect(this.totalLength + startX, top + rowOffset, 1, lineEnd - top - rowOffset + 12);
                  } else {
                     canvas.fillRect(this.totalLength + startX, top + rowOffset, 1, lineEnd - top - rowOffset + 16);
                  }
               } else if(isSelection) {
                  canvas.fillRect(this.totalLength + startX, top + rowOffset - 7, 1, lineEnd - top - rowOffset + 12);
               } else {
                  canvas.fillRect(this.totalLength + startX, top + rowOffset, 1, lineEnd - top - rowOffset + 12);
               }
            } else {
               canvas.fillRect(this.totalLength + startX, top + rowOffset, 1, lineEnd - top - rowOffset + 4);
            }
         }
      } else {
         int lineY = cell.headerHeight + 11 + top + rowOffset;
         if(quarter > 330) {
            if(quarter > 360) {
               // Flag values other than 0, 1 and 3 draw no bar line.
               if(PlaybackEngine.getFlag() == 0) {
                  canvas.fillRect(this.totalLength + startX, lineY, 1, 89 + BaseScoreView.barLineExtra);
               } else if(PlaybackEngine.getFlag() == 1) {
                  canvas.fillRect(this.totalLength + startX, lineY - 10, 1, 116);
               } else if(PlaybackEngine.getFlag() == 3) {
                  canvas.fillRect(this.totalLength + startX, lineY, 1, 89 + BaseScoreView.barLineExtra);
               }
            } else if(PlaybackEngine.getFlag() == 0) {
               canvas.fillRect(this.totalLength + startX, lineY, 1, 77);
            } else if(PlaybackEngine.getFlag() == 1) {
               canvas.fillRect(this.totalLength + startX, lineY - 10, 1, 101);
            } else if(PlaybackEngine.getFlag() == 3) {
               canvas.fillRect(this.totalLength + startX, lineY, 1, 89 + BaseScoreView.barLineExtra);
            }
         }
      }

      // Only the first group whose id matches groupId is drawn, since the break after each branch
      // ends the group loop.
      if(this.groups != null && !this.groups.isEmpty()) {
         int rowTop = top + rowOffset;
         int raisedY = rowTop + quarter - 60;
         int noteY = rowTop + 10;
         Iterator<NoteGroup> groupIterator = this.groups.iterator();

         while(groupIterator.hasNext()) {
            NoteGroup group = groupIterator.next();
            if(group.id == groupId) {
               Vector<NoteEvent> groupNotes = group.notes;
               Object iconUp;
               NoteEvent event;
               if(PlaybackEngine.getFlag() == 3) {
                  // In flag mode 3 types are packed and icons sit 18 pixels lower.
                  noteY = noteY + 18;
                  int i = 0;

                  while(i < groupNotes.size()) {
                     event = groupNotes.elementAt(i);
                     // Low nibble: note kind, next byte: mark count, high nibble: mark direction.
                     int packed = event.type;
                     int term = packed & 15;
                     // Example: type 0x1023 gives kind 3, mark count 2 and direction 4096, so two
                     // up marks are drawn 8 pixels apart starting 13 above the note.
                     int markCount = (packed & 0xff0) >> 4;
                     int direction = packed & 0xf000;
                     iconUp = null;
                     switch(term) {
                     case 1:
                        iconUp = BaseScoreView.primaryNoteIcon;
                        canvas.drawBitmap(iconUp, event.offset + startX, noteY);
                        break;
                     case 2:
                        iconUp = BaseScoreView.secondaryNoteIcon;
                        canvas.drawBitmap(iconUp, event.offset + startX, noteY);
                        break;
                     case 3:
                        iconUp = BaseScoreView.tertiaryNoteIcon;
                        canvas.drawBitmap(iconUp, event.offset + startX, noteY);
                     }

                     if(direction > 0) {
                        int markY;
                        short step;
                        if(direction == 4096) {
                           markY = noteY - 13;
                           step = -8;
                           iconUp = BaseScoreView.upMarkIcon;
                        } else {
                           // Any other nonzero direction draws down marks starting 18 below the
                           // note.
                           markY = noteY + 18;
                           step = 8;
                           iconUp = BaseScoreView.downMarkIcon;
                        }

                        // The mark count is capped at 3 here, while drawNotes applies no cap.
                        if(markCount > 3) {
                           markCount = 3;
                        }

                        int mark = 0;

                        while(mark < markCount) {
                           canvas.drawBitmap(iconUp, event.offset + startX + 2, markY);
                           markY = markY + step;
                           ++mark;
                        }
                     }

                     ++i;
                  }
                  break;
               }

               int index = 0;

               while(index < groupNotes.size()) {
                  event = groupNotes.elementAt(index);
                  switch(event.type) {
                  case 1:
                     // Raised notes are drawn 60 above the row bottom, the others 10 below the row
                     // top.
                     if(event.raised) {
                        iconUp = BaseScoreView.primaryNoteIcon;
                        canvas.drawBitmap(iconUp, event.offset + startX, raisedY);
                     } else {
                        canvas.drawBitmap(BaseScoreView.primaryNoteIcon, event.offset + startX, noteY);
                     }

                     // Pitch marks need a positive pitch, a row at least 168 high and a target
                     // within 12 of the pitch. Example: level 4 places the mark 50 - 22 = 28 below
                     // the header line in rows up to 180 high, and 54 - 24 = 30 below it in taller
                     // ones.
                     if(event.pitch > 0 && quarter >= 168 && Math.abs(event.targetPitch - event.pitch) < 12) {
                        int level = NoteEvent.pitchLevel(event.pitch, this.mark);
                        int startY = cell.headerHeight + 1 + top + rowOffset;
                        if(quarter <= 180) {
                           iconUp = BaseScoreView.pitchMarkIcon;
                           canvas.drawBitmap(iconUp, event.offset + startX, (int)(startY + 50 - level * 5.5F));
                        } else {
                           iconUp = BaseScoreView.pitchMarkIcon;
                           canvas.drawBitmap(iconUp, event.offset + startX, startY + 54 - level * 6);
                        }
                     }
                     break;
                  case 2:
                     if(event.raised) {
                        iconUp = BaseScoreView.secondaryNoteIcon;
                        canvas.drawBitmap(iconUp, event.offset + startX, raisedY);
                     } else {
                        canvas.drawBitmap(BaseScoreView.secondaryNoteIcon, event.offset + startX, noteY);
                     }
                     break;
                  case 3:
                     if(event.raised) {
                        iconUp = BaseScoreView.tertiaryNoteIcon;
                        canvas.drawBitmap(iconUp, event.offset + startX, raisedY);
                     } else {
                        canvas.drawBitmap(BaseScoreView.tertiaryNoteIcon, event.offset + startX, noteY);
                     }
                  }

                  ++index;
               }
               break;
            }
         }

      }
   }

   /**
    * Draws a cursor at cell.x shifted by extraOffset. On iOS it is placed 250 higher and passed to
    * scoreDialog when set; elsewhere it is a red line starting quarter minus 50 above the row top,
    * with a height of headerHeight + 181.
    */
   public void drawHeader(Canvas2 canvas, Cell cell) {
      int viewHeight = canvas.getViewHeight();
      if(AppConfig.fixedHeightMode) {
         viewHeight = AppConfig.fixedHeight;
      }

      int quarter = viewHeight >> 2;
      int rowOffset = cell.line * quarter << 1;
      int x = cell.x + this.extraOffset;
      int top = cell.y + this.posY;
      int lineY = cell.headerHeight + 1 + top + rowOffset;
      if(AppConfig.counter == 3) {
         lineY -= 250;
         if(scoreDialog == null) {
            canvas.fillRect(x, lineY, 2, (viewHeight >>> 1) - 50);
         } else {
            scoreDialog.onPosition(x, lineY);
         }
      } else {
         canvas.setColor(0xFC2D2B);
         canvas.fillRect(x, top + rowOffset - quarter + 50, 2, lineY - top - rowOffset + 180);
      }

   }

   /**
    * Draws the bar on a single row at posX and posY, then the icons of the first group matching
    * group, in the same two type encodings as drawRow.
    */
   public void drawNotes(Canvas2 canvas, int group) {
      int viewWidth = canvas.getViewWidth();
      int imageWidth = this.imageA.getWidth();
      int imageHeight = this.imageA.getHeight();
      int top = this.posY;
      // Screens wider than 800 lift the bar 30 pixels when posY is below half the image height, 10
      // otherwise.
      if(AppConfig.wideScreen && canvas.getViewWidth() > 800) {
         if(top > imageHeight >> 1) {
            top -= 30;
         } else {
            top -= 10;
         }
      }

      int left = this.posX;
      if(left < viewWidth && left + imageWidth > 0) {
         // A bar running past the right edge is drawn clipped to the remaining viewWidth - left
         // pixels.
         if(imageWidth + left > viewWidth) {
            canvas.drawBitmapRegion(this.imageA.image, left, top + 1, viewWidth - left);
         } else {
            canvas.drawBitmap(this.imageA.image, left, top + 1);
         }

         if(this.groups != null && !this.groups.isEmpty()) {
            // Raised notes sit 80 above the image bottom here, against 60 above the row bottom in
            // drawRow.
            int raisedY = imageHeight + top - 80;
            int y = top + 10;
            Iterator<NoteGroup> groupIterator = this.groups.iterator();

            while(groupIterator.hasNext()) {
               NoteGroup noteGroup = groupIterator.next();
               if(noteGroup.id == group) {
                  Vector<NoteEvent> groupNotes = noteGroup.notes;
                  if(PlaybackEngine.getFlag() != 3) {
                     int index = 0;

                     while(index < groupNotes.size()) {
                        NoteEvent event = groupNotes.elementAt(index);
                        Object icon = null;
                        switch(event.type) {
                        case 1:
                           if(event.raised) {
                              icon = BaseScoreView.primaryNoteIcon;
                              canvas.drawBitmap(icon, left + event.offset, raisedY);
                           } else {
                              canvas.drawBitmap(BaseScoreView.primaryNoteIcon, left + event.offset, y);
                           }
                           break;
                        case 2:
                           if(event.raised) {
                              icon = BaseScoreView.secondaryNoteIcon;
                              canvas.drawBitmap(icon, left + event.offset, raisedY);
                           } else {
                              canvas.drawBitmap(BaseScoreView.secondaryNoteIcon, left + event.offset, y);
                           }
                           break;
                        case 3:
                           if(event.raised) {
                              icon = BaseScoreView.tertiaryNoteIcon;
                              canvas.drawBitmap(icon, left + event.offset, raisedY);
                           } else {
                              canvas.drawBitmap(BaseScoreView.tertiaryNoteIcon, left + event.offset, y);
                           }
                        }

                        ++index;
                     }
                  } else {
                     y = y + 18;

                     for(NoteEvent event : groupNotes) {
                        // Low nibble: note kind, next byte: mark count, high nibble: mark direction.
                        int packed = event.type;
                        int term = packed & 15;
                        int markCount = (packed & 0xff0) >> 4;
                        int direction = packed & 0xf000;
                        switch(term) {
                        case 1:
                           canvas.drawBitmap(BaseScoreView.primaryNoteIcon, left + event.offset, y);
                           break;
                        case 2:
                           canvas.drawBitmap(BaseScoreView.secondaryNoteIcon, left + event.offset, y);
                           break;
                        case 3:
                           canvas.drawBitmap(BaseScoreView.tertiaryNoteIcon, left + event.offset, y);
                        }

                        if(direction > 0) {
                           int markY;
                           int step;
                           Object markIcon;
                           if(direction == 4096) {
                              markY = y - 13;
                              step = -8;
                              markIcon = BaseScoreView.upMarkIcon;
                           } else {
                              markY = y + 18;
                              step = 8;
                              markIcon = BaseScoreView.downMarkIcon;
                           }

                           // Up to 255 marks can be drawn, since the count is not capped here.
                           for(int mark = 0; mark < markCount; ++mark) {
                              canvas.drawBitmap(markIcon, left + event.offset + 2, markY);
                              markY = markY + step;
                           }
                        }
                     }
                  }
                  break;
               }
            }

         }
      }
   }

   /**
    * With no groups at all this returns true; otherwise it is true only when the matching group
    * has a note whose whole type value equals 1, so a missing group or a packed type carrying
    * marks gives false.
    */
   public boolean hasPrimary(int group) {
      if(this.groups != null && !this.groups.isEmpty()) {
         Vector<NoteEvent> groupNotes = this.getGroup(group);
         if(groupNotes != null) {
            Iterator<NoteEvent> iterator = groupNotes.iterator();

            while(iterator.hasNext()) {
               NoteEvent event = iterator.next();
               if(event.type == 1) {
                  return true;
               }
            }
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * Replaces all groups with those in the stream: a group count, then for each an id, a note
    * count and the notes. A read error is printed and swallowed, leaving the groups completed
    * before it, and the group being read is dropped.
    */
   public void readGroups(DataInputStream stream) {
      if(this.groups == null) {
         this.groups = new Vector();
      }

      this.groups.clear();

      try {
         int groupCount = stream.readInt();

         for(int i = 0; i < groupCount; ++i) {
            int id = stream.readInt();
            int size = stream.readInt();
            NoteGroup group = new NoteGroup(id);

            for(int j = 0; j < size; ++j) {
               NoteEvent event = new NoteEvent();
               event.read(stream);
               group.notes.addElement(event);
            }

            this.groups.addElement(group);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Writes groups in the layout readGroups reads; a null or empty group list writes a single 0,
    * which reads back as no groups. Errors are rethrown unchecked.
    */
   public void writeState(DataOutputStream stream) {
      try {
         if(this.groups != null && !this.groups.isEmpty()) {
            int size = this.groups.size();
            stream.writeInt(size);

            for(int i = 0; i < size; ++i) {
               NoteGroup group = this.groups.elementAt(i);
               stream.writeInt(group.id);
               Vector<NoteEvent> v = group.notes;
               int count = v.size();
               stream.writeInt(count);

               for(int j = 0; j < count; ++j) {
                  NoteEvent event = v.elementAt(j);
                  event.write(stream);
               }
            }
         } else {
            stream.writeInt(0);
         }
      } catch (Exception e) {
         throw sneakyThrow(e);
      }

   }

   public Vector<NoteEvent> getNotes() {
      return this.notes;
   }

   public Box getImageA() {
      return this.imageA;
   }

   public byte[] getExtraBytes() {
      return this.extraBytes;
   }

   public Box getImageB() {
      return this.imageB;
   }

   public int getPosX() {
      return this.posX;
   }

   /**
    * Milliseconds per beat, truncated: 120 bpm gives 500, 70 bpm gives 857.
    */
   public long getTempo() {
      return (long)(60.0D / (double)this.bpm * 1000.0D);
   }

   public int getBpm() {
      return this.bpm;
   }

   public long getDuration() {
      return this.duration;
   }

   /**
    * getCounter and getBeats return beatCount and beatsPerBar respectively.
    */
   public int getCounter() {
      return this.beatCount;
   }

   public int getBeats() {
      return this.beatsPerBar;
   }

   public int getTotalLength() {
      return this.totalLength;
   }

   /**
    * Moves the note to removedNotes instead of dropping it; an out-of-range index throws from
    * Vector.elementAt.
    */
   public void removeNote(int index) {
      NoteEvent event = this.notes.elementAt(index);
      this.removedNotes.addElement(event);
      this.notes.removeElementAt(index);
   }

   /**
    * Removed notes return at the end of the list, not at their old indexes.
    */
   public void restorePending() {
      this.notes.addAll(this.removedNotes);
      this.removedNotes.clear();
   }

   public byte[] getRawData() {
      return this.rawData;
   }

   /**
    * Drops buffers, images and lists; methods such as drawRow, findFirstNote and addGroup throw
    * NullPointerException afterwards.
    */
   public void release() {
      this.extraBytes = null;
      if(this.imageB != null) {
         this.imageB.release();
         this.imageB = null;
      }

      this.rawData = null;
      if(this.imageA != null) {
         this.imageA.release();
         this.imageA = null;
      }

      if(this.notes != null) {
         this.notes.clear();
         this.notes = null;
      }

      if(this.removedNotes != null) {
         this.removedNotes.clear();
         this.removedNotes = null;
      }

      if(this.pendingIndexes != null) {
         this.pendingIndexes.clear();
         this.pendingIndexes = null;
      }

      if(this.groups != null) {
         this.groups.clear();
         this.groups = null;
      }

   }

   public void setMark(int value) {
      this.mark = value;
   }

   public boolean isFlag() {
      return this.flag;
   }

   /**
    * Creates the current group from the base notes when it is missing, then returns its note with
    * the lowest offset, skipping notes whose whole type equals 3; on equal offsets the earlier
    * note wins.
    */
   public NoteEvent findFirstNote() {
      if(this.groups.isEmpty()) {
         this.addGroup(BaseScoreView.currentGroup);
      }

      Vector<NoteEvent> notes = this.getGroup(BaseScoreView.currentGroup);
      if(notes == null) {
         this.addGroup(BaseScoreView.currentGroup);
         notes = this.getGroup(BaseScoreView.currentGroup);
      }

      NoteEvent first = null;
      if(notes != null) {
         Iterator<NoteEvent> iterator = notes.iterator();

         while(iterator.hasNext()) {
            NoteEvent event = iterator.next();
            if(event.type != 3 && (first == null || first.offset > event.offset)) {
               first = event;
            }
         }
      }

      return first;
   }

   /**
    * Notes of the current group up to position count as played and leave the group, so
    * getFirstPosition moves on to the next one.
    */
   public void advance(int position) {
      Vector<NoteEvent> notes = this.getGroup(BaseScoreView.currentGroup);
      if(notes != null) {
         // Walks backward so removals do not shift entries still to be visited. Example: offsets
         // 10, 30 and 50 with position 30 leave only 50.
         for(int index = notes.size() - 1; index >= 0; --index) {
            if(notes.elementAt(index).offset <= position) {
               notes.removeElementAt(index);
            }
         }
      }
   }

   public int getFirstPosition() {
      NoteEvent note = this.findFirstNote();
      // 10000 is returned when no note qualifies.
      return note != null?note.offset:10000;
   }

   /**
    * Puts removed notes back first so the copies cover every base note; ids are not checked for
    * duplicates, and getGroup returns the first group with a given id.
    */
   public void addGroup(int id) {
      NoteGroup group = new NoteGroup(id);
      this.groups.addElement(group);
      this.restorePending();

      for(int i = 0; i < this.notes.size(); ++i) {
         NoteEvent source = this.notes.elementAt(i);
         NoteEvent copy = new NoteEvent();
         copy.reset();
         copy.copyFrom(source);
         group.notes.addElement(copy);
      }

   }

   public Vector<NoteEvent> getGroup(int id) {
      Iterator<NoteGroup> i = this.groups.iterator();

      while(i.hasNext()) {
         NoteGroup group = i.next();
         if(group.id == id) {
            return group.notes;
         }
      }

      return null;
   }

   /**
    * extraOffset is reset together with the groups.
    */
   public void clearGroups() {
      this.groups.clear();
      this.extraOffset = 0;
   }

   /**
    * Mirror of setBpm that returns to the tempo read by readState.
    */
   public void resetBpm() {
      if(this.bpm != this.savedBpm) {
         this.bpm = this.savedBpm;
         this.updateDuration();
      }

      this.updateScale();
   }

   public int getStartOffset() {
      return this.startOffset;
   }

   public int getSavedBpm() {
      return this.savedBpm;
   }

   /**
    * LoopMarker is a PageCache subtype, so constructing it runs the PageCache constructor and
    * loads platform images before imageA is replaced by a box showing the shared loop image.
    * Tempo, size, duration and scale are copied as they stand without recomputation, totalLength
    * comes from the box width, and notes and groups start empty.
    */
   public static PageCache copyFrom(PageCache source) {
      PageCache copy = new LoopMarker();
      copy.savedBpm = copy.bpm = source.bpm;
      copy.beatsPerBar = source.beatsPerBar;
      copy.beatCount = source.beatCount;
      ImageBox box = new ImageBox();
      box.image = BaseScoreView.loopImage;
      box.overlay = BaseScoreView.loopOverlay;
      copy.imageA = box;
      copy.size = source.size;
      copy.duration = source.duration;
      copy.scale = source.scale;
      copy.totalLength = box.getWidth();
      return copy;
   }

   public void setExtraOffset(int value) {
      this.extraOffset = value;
   }

   public int getExtraOffset() {
      return this.extraOffset;
   }

   // Reads exactly length bytes, growing the buffer only as data actually arrives.
   private static byte[] readBytes(DataInputStream stream, int length) throws IOException {
      if(length < 0) {
         throw new IOException("Invalid block length: " + length);
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
      byte[] buffer = new byte[8192];
      int remaining = length;
      while(remaining > 0) {
         // read may return fewer bytes than asked, so the loop continues until remaining reaches
         // 0; a length of 0 returns an empty array.
         int n = stream.read(buffer, 0, Math.min(buffer.length, remaining));
         if(n < 0) {
            throw new EOFException();
         }

         out.write(buffer, 0, n);
         remaining -= n;
      }

      return out.toByteArray();
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the original throwable leaves unchanged; the
      // RuntimeException return type only lets callers write throw sneakyThrow(...) so the
      // compiler sees that path end.
      throw (T)thrown;
   }
}
