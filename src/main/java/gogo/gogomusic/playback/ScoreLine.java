/*
 * Holds one score line's tempo, width and note data, reads it from a binary stream and draws its
 * staff sprite, bar lines, beat markers and note icons onto a Display. The constructor picks the
 * sprite implementation, then load, readMargins, readGroups and readFlag fill the fields from the
 * stream, and setBpm or resetBpm keep measureDuration and scale in step with bpm and the margins.
 * The drawing methods derive row geometry from a TrackPosition, the view height and static
 * settings in AppConfig, PlaybackController and PlaybackView. Static baseOffset and overlay are
 * shared by every instance, and save writes the track groups back out. release must come last,
 * since the other methods use the sprites and vectors without null checks.
 */
package gogo.gogomusic.playback;

import gogo.gogomusic.common.SettingDevice;
import platform.ui.layout.support.compat.PlatformCompat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class ScoreLine {
   /**
    * Shared across all instances: drawBeatMarks overwrites it with half the note sprite's
    * bufferOffset when drawing row 0 in high-density mode, and drawLabel's high-density branch
    * reads it, so a label drawn before any such row uses the starting value 30.
    */
   private static int baseOffset = 30;
   /**
    * Set only by readFlag from one boolean in the stream.
    */
   private boolean loaded = false;
   protected int xOffset;
   protected int yOffset;
   protected int beatWidth;
   protected int beatUnit;
   protected int bpm;
   /**
    * Tempo as read by load (copy takes it from the source's current bpm); resetBpm puts bpm back
    * to this value after setBpm has changed it.
    */
   protected int savedBpm;
   private byte[] rawData;
   protected int totalWidth;
   private byte[] imageBytes;
   protected int labelOffset;
   /**
    * Measure length in milliseconds, recomputed by updateMeasureDuration from bpm and beatUnit:
    * beat duration times 4 divided by beatUnit.
    */
   protected long measureDuration;
   /**
    * Horizontal factor set by updateScale; drawBeatMarks multiplies it by pos.lane to place the
    * moving beat marker.
    */
   protected float scale;
   protected int scrollOffset;
   protected AudioStream noteSprite;
   private AudioStream barSprite;
   /**
    * Ungrouped notes read by load; hideNote moves entries to hiddenNotes and addGroup copies them
    * into a new track.
    */
   private Vector<NoteEvent> notes;
   /**
    * Notes taken out of notes by hideNote, held until restoreHiddenNotes appends them back at the
    * end of notes.
    */
   private Vector<NoteEvent> hiddenNotes;
   private Vector<Integer> markers;
   /**
    * Per-channel note tracks; findNotes, hasTapNote and the drawing methods use the first track
    * whose channel matches.
    */
   private Vector<NoteTrack> groups;
   private int spacing;
   private int marginLeft;
   private int marginRight;
   private int headerOffset;
   private int padding;
   /**
    * When set and AppConfig.optionCount is 3, drawBeatMarks and drawLabel hand the marker position
    * to this listener instead of filling a rectangle.
    */
   public static PositionListener overlay;

   public ScoreLine() {
      // Loads the platform-specific image implementation by class name.
      if (AppConfig.optionCount == 3) {
         // With optionCount 3 only this one class is tried; if it fails to load or instantiate,
         // both sprites stay null and osName is left unchanged.
         try {
            Class<?> imageClass = Class.forName("gogo.gogomusic.ios.SSImageImpl");
            this.noteSprite = (AudioStream) imageClass.newInstance();
            this.barSprite = (AudioStream) imageClass.newInstance();
            AppConfig.osName = "IOS";
         } catch (Exception e) {
         }
      } else {
         // Declared outside the try so the fallback below can tell whether the class lookup itself
         // succeeded.
         Class<?> imageClass = null;
         try {
            imageClass = Class.forName("gogo.gogomusic.app.SSImageImpl");
            this.noteSprite = (AudioStream) imageClass.newInstance();
            this.barSprite = (AudioStream) imageClass.newInstance();
            AppConfig.osName = "Windows";
            AppConfig.optionCount = 1;
         } catch (Exception e) {
         }

         // The fallback runs only when Class.forName failed; if the class was found but
         // newInstance threw, imageClass is non-null and no further class is tried.
         if (imageClass == null) {
            try {
               Class<?> androidClass = Class.forName("gogo.gogomusic.player.v");
               this.noteSprite = (AudioStream) androidClass.newInstance();
               this.barSprite = (AudioStream) androidClass.newInstance();
               AppConfig.osName = "Android";
               AppConfig.optionCount = 2;
            } catch (Exception e) {
            }
         }
      }

      // The vectors are created after the sprite lookups, so they exist even when every lookup
      // failed.
      this.notes = new Vector<>();
      this.hiddenNotes = new Vector<>();
      this.groups = new Vector<>();
   }

   /**
    * Builds a SectionMarker carrying src's tempo, beat settings, label offset, measure duration
    * and scale, with a fresh DefaultAudioStream sized from PlaybackView's defaults as its note
    * sprite. bpm and savedBpm both take src.bpm, so resetBpm on the copy returns to src's current
    * tempo. Margins, notes and groups are not taken from src; the bar sprite is whatever the
    * constructor loaded.
    */
   public static ScoreLine copy(ScoreLine src) {
      ScoreLine dest = new SectionMarker();
      dest.savedBpm = dest.bpm = src.bpm;
      dest.beatUnit = src.beatUnit;
      dest.beatWidth = src.beatWidth;
      DefaultAudioStream sprite = new DefaultAudioStream();
      sprite.capacity = PlaybackView.defaultCapacity;
      sprite.channels = PlaybackView.defaultChannels;
      dest.noteSprite = sprite;
      dest.labelOffset = src.labelOffset;
      dest.measureDuration = src.measureDuration;
      dest.scale = src.scale;
      // totalWidth comes from the new sprite, not from src; getChannels serves as a sprite's width
      // throughout this class and getCapacity as its height.
      dest.totalWidth = sprite.getChannels();
      return dest;
   }

   /**
    * Scans column 0 of the bar sprite from the top and returns the first row whose compute value
    * is not -1; a column with no such row returns 0, the same as a hit in the very first row.
    */
   private int findFirstFrame() {
      int capacity = this.barSprite.getCapacity();

      for(int y = 0; y < capacity; ++y) {
         if (this.barSprite.compute(0, y) != -1) {
            return y;
         }
      }

      return 0;
   }

   /**
    * The first division is integer arithmetic, so the usable width per beat is truncated before
    * being divided by the float duration. Example: totalWidth 600, marginLeft 45, marginRight 15,
    * beatWidth 4 gives 540 / 4 = 135; with a duration of 500 the scale is 0.27.
    */
   private void updateScale() {
      float duration = this.measureDuration / PlaybackView.timeScale;
      this.scale = (this.totalWidth - this.marginLeft - this.marginRight) / this.getBeatWidth() / duration;
   }

   /**
    * Example: bpm 120 gives a 500 ms beat, so beatUnit 4 yields 500 * 4 / 4 = 500 and beatUnit 8
    * yields 250. A beatUnit of 0 makes this long division throw ArithmeticException.
    */
   private void updateMeasureDuration() {
      this.measureDuration = this.getBeatDuration() * 4L / this.getBeatUnit();
   }

   /**
    * Linear search returning the first matching track's own vector (not a copy), or null when no
    * track has that channel.
    */
   public Vector<NoteEvent> findNotes(int channel) {
      for(int index = 0; index < this.groups.size(); ++index) {
         NoteTrack track = this.groups.elementAt(index);
         if (track.channel == channel) {
            return track.notes;
         }
      }

      return null;
   }

   /**
    * Draws nothing when PlaybackView has no playhead icon; the vertical position shifts by the
    * value given to setPadding.
    */
   public void drawPlayhead(Display display) {
      Object icon = PlaybackView.playheadIcon;
      if (icon != null) {
         display.drawIcon(icon, this.xOffset + 20, this.yOffset - 40 + this.padding);
      }

   }

   /**
    * Draws the staff sprite at xOffset and yOffset, then the note icons of the first track on the
    * given channel, positioned by each note's span relative to the sprite's left edge.
    */
   public void drawNotes(Display display, int channel) {
      int viewWidth = display.getViewWidth();
      int spriteWidth = this.noteSprite.getChannels();
      int spriteHeight = this.noteSprite.getCapacity();
      int top = this.yOffset;
      // On OEM builds with views wider than 800 pixels the sprite is lifted: by 30 pixels when
      // yOffset is below half the sprite height, otherwise by 10.
      if (AppConfig.isOem && display.getViewWidth() > 800) {
         if (top > spriteHeight >> 1) {
            top -= 30;
         } else {
            top -= 10;
         }
      }

      int left = this.xOffset;
      // Draws only when the sprite overlaps the range 0 to viewWidth horizontally; a sprite
      // running past the right edge is drawn clipped to viewWidth - left pixels.
      if (left < viewWidth && left + spriteWidth > 0) {
         if (left + spriteWidth > viewWidth) {
            display.drawIconClipped(this.noteSprite.owner, left, top + 1, viewWidth - left);
         } else {
            display.drawIcon(this.noteSprite.owner, left, top + 1);
         }

         if (this.groups != null && !this.groups.isEmpty()) {
            // Tied notes use this row, fixed from top before the 10-pixel shift below, so it sits
            // 80 pixels above the sprite's bottom.
            int tiedY = spriteHeight + top - 80;
            top += 10;
            Iterator<NoteTrack> iterator = this.groups.iterator();

            NoteTrack track;
            // Advances to the first track whose channel matches; returns without drawing notes if
            // there is none.
            do {
               if (!iterator.hasNext()) {
                  return;
               }

               track = iterator.next();
            } while(track.channel != channel);

            Vector<NoteEvent> trackNotes = track.notes;
            // In flag mode 3 notes move 18 more pixels down and extra is split into bit fields;
            // the other modes compare extra as a whole.
            if (PlaybackController.flag == 3) {
               top += 18;

               for (NoteEvent note : trackNotes) {
                  int extra = note.extra;
                  // Bits 0-3 choose the icon, bits 4-11 count the beams and bits 12-15 give the
                  // beam direction. Example: extra 0x1032 gives kind 2, three beams and direction
                  // 4096.
                  int kind = extra & 15;
                  int beamCount = (extra & 4080) >> 4;
                  int beamDirection = extra & '\uf000';
                  switch(kind) {
                  case 1:
                     display.drawIcon(PlaybackView.noteIcon1, left + note.span, top);
                     break;
                  case 2:
                     display.drawIcon(PlaybackView.noteIcon2, left + note.span, top);
                     break;
                  case 3:
                     display.drawIcon(PlaybackView.noteIcon3, left + note.span, top);
                  }

                  if (beamDirection > 0) {
                     int beamY;
                     int beamStep;
                     Object beamIcon;
                     // Direction 4096 stacks beams upward from 13 pixels above the note, 8 pixels
                     // apart; any other nonzero direction stacks them downward from 18 pixels
                     // below. Here the beam count is not capped.
                     if (beamDirection == 4096) {
                        beamY = top - 13;
                        beamStep = -8;
                        beamIcon = PlaybackView.beamIconUp;
                     } else {
                        beamY = top + 18;
                        beamStep = 8;
                        beamIcon = PlaybackView.beamIconDown;
                     }

                     for(int beam = 0; beam < beamCount; ++beam) {
                        display.drawIcon(beamIcon, left + note.span + 2, beamY);
                        beamY += beamStep;
                     }
                  }
               }

               return;
            }

            // extra must equal 1, 2 or 3 exactly, so a note with any beam bits set draws no icon
            // in these modes.
            for (NoteEvent note : trackNotes) {
               switch(note.extra) {
               case 1:
                  if (note.isTied) {
                     display.drawIcon(PlaybackView.noteIcon1, left + note.span, tiedY);
                  } else {
                     display.drawIcon(PlaybackView.noteIcon1, left + note.span, top);
                  }
                  break;
               case 2:
                  if (note.isTied) {
                     display.drawIcon(PlaybackView.noteIcon2, left + note.span, tiedY);
                  } else {
                     display.drawIcon(PlaybackView.noteIcon2, left + note.span, top);
                  }
                  break;
               case 3:
                  if (note.isTied) {
                     display.drawIcon(PlaybackView.noteIcon3, left + note.span, tiedY);
                  } else {
                     display.drawIcon(PlaybackView.noteIcon3, left + note.span, top);
                  }
               }
            }
         }

      }
   }

   /**
    * Draws the vertical beat marker for one row of a track position. The marker follows pos.lane
    * times scale in marker mode on tall views and steps by whole beats with pos.hitCount
    * otherwise; the color is set here before any fill.
    */
   public void drawBeatMarks(Display display, int row, TrackPosition pos) {
      // With both custom and alternate layout on, only the last row (layoutMode - 1) gets a
      // marker, drawn by drawLabel instead.
      if (PlaybackView.useCustomLayout && PlaybackView.useAltLayout) {
         if (row == PlaybackController.layoutMode - 1) {
            this.drawLabel(display, pos);
         }

         return;
      }

      int viewHeight = display.getViewHeight();
      // Trial builds size rows from the configured display height instead of the real view.
      if (AppConfig.isTrial) {
         viewHeight = AppConfig.displayHeight;
      }

      int rowHeight = viewHeight >> 2;
      // The multiplication binds before the shift, so this is startX * rowHeight * 2. Example:
      // view height 800 gives rowHeight 200, and startX 1 puts the row at 400.
      int rowTop = pos.startX * rowHeight << 1;
      int left = pos.startY;
      int top = pos.endX + this.yOffset;
      // The doubled height is used both for the visibility test and for the marker lengths below.
      if (PlaybackController.layoutMode == 1) {
         rowHeight <<= 1;
      }

      if (this.isVisible(rowTop, rowHeight, viewHeight)) {
         display.setColor(16526635);
         int markX;
         int markY;
         int markHeight;
         // Marker mode applies only when Flags.beatMarkMode is set and the view is taller than 600
         // pixels; otherwise the whole-beat branch below is used.
         if (Flags.beatMarkMode != 0 && viewHeight > 600) {
            int laneX = left + this.marginLeft - 1 + (int)(this.scale * pos.lane);
            // With optionCount 3 only row 1 gets a marker, placed 250 pixels higher and passed to
            // overlay when one is registered.
            if (AppConfig.optionCount == 3) {
               if (row != 1) {
                  return;
               }

               markY = pos.endY + 1 + top + rowTop - 250;
               PositionListener listener = overlay;
               if (listener != null) {
                  listener.onPosition(laneX, markY);
                  return;
               }

               display.fillRect(laneX, markY, 2, (viewHeight >>> 1) - 50);
               return;
            }

            if (row == 0) {
               if (AppConfig.highDensity) {
                  int bufferOffset = this.noteSprite.bufferOffset;
                  // Also stores half the buffer offset in the shared baseOffset, which drawLabel's
                  // high-density branch reads afterwards.
                  markY = (baseOffset = bufferOffset / 2) + top + rowTop;
                  display.fillRect(laneX, markY, 3, rowHeight - bufferOffset / 2);
                  return;
               }

               markY = pos.endY + 1 + top + rowTop;
               display.fillRect(laneX, markY - 10, 2, 280);
               return;
            }

            if (AppConfig.highDensity) {
               int bufferLength = this.noteSprite.bufferLength;
               display.fillRect(laneX, top + rowTop, 3, (rowHeight - bufferLength) / 2 + bufferLength);
               return;
            }

            int markBottom = pos.endY + 1 + top + rowTop + 33;
            markX = laneX;
            if (rowHeight > 300) {
               markY = top + rowTop - 33;
               markHeight = markBottom - top - rowTop + 60;
            } else {
               markY = top + rowTop - 7;
               markHeight = markBottom - top - rowTop + 25;
            }
         } else {
            // Integer beat width in pixels. Example: totalWidth 600, margins 45 and 15, beatWidth
            // 4 gives 135, so hitCount 2 puts the marker at left + 45 - 1 + 270.
            int beatStep = (this.getTotalWidth() - this.marginLeft - this.marginRight) / this.getBeatWidth();
            if (row == 0) {
               markY = pos.endY + 1 + top + rowTop;
               display.fillRect(left + this.marginLeft - 1 + beatStep * pos.hitCount, markY - 10, 2, rowHeight);
               return;
            }

            int markBottom = pos.endY + 1 + top + rowTop + 33;
            markX = left + this.marginLeft - 1 + beatStep * pos.hitCount;
            markY = top + rowTop;
            markHeight = markBottom - top - rowTop + 20;
         }

         display.fillRect(markX, markY, 2, markHeight);
      }

   }

   /**
    * Fills a strip of the label column with the display's current color, from yOffset + offsetY
    * down height pixels, then draws the sprite's icon on it. The strip is filled even when the
    * icon is null or the sprite height rules out drawing it.
    */
   protected void drawSprite(Display display, AudioStream sprite, int offsetY, int height) {
      display.fillRect(0, this.yOffset + offsetY, PlaybackView.labelColumn, height);
      Object icon = sprite.owner;
      int spriteHeight = sprite.getCapacity();
      int iconX;
      int iconY;
      // The icon offsets depend on the sprite height: high density uses labelColumn - 150, a
      // 100-pixel sprite is lifted 24 pixels, and other heights are lifted 23. With showLog the
      // icon sits one pixel further right.
      if (AppConfig.highDensity) {
         iconY = this.yOffset + offsetY + this.labelOffset;
         if (icon == null) {
            return;
         }

         iconX = PlaybackView.labelColumn - 150;
      } else if (spriteHeight == 100) {
         iconY = this.yOffset + offsetY + this.labelOffset - 24;
         if (icon == null) {
            return;
         }

         if (!AppConfig.showLog) {
            iconX = PlaybackView.labelColumn - 100;
         } else {
            iconX = PlaybackView.labelColumn - 99;
         }
      } else {
         // Outside single-row layout, only sprites exactly 135 pixels tall get an icon.
         if (PlaybackController.layoutMode != 1 && spriteHeight != 135) {
            return;
         }

         iconY = this.yOffset + offsetY + this.labelOffset - 23;
         if (icon == null) {
            return;
         }

         if (!AppConfig.showLog) {
            iconX = PlaybackView.labelColumn - 100;
         } else {
            iconX = PlaybackView.labelColumn - 99;
         }
      }

      display.drawIcon(icon, iconX, iconY);
   }

   /**
    * Draws the marker at pos.startY plus headerOffset, so setHeaderOffset and clearGroups move it.
    * The row geometry matches drawBeatMarks, except that the height is never doubled for layout
    * mode 1.
    */
   public void drawLabel(Display display, TrackPosition pos) {
      int viewHeight = display.getViewHeight();
      if (AppConfig.isTrial) {
         viewHeight = AppConfig.displayHeight;
      }

      int rowHeight = viewHeight >> 2;
      int rowTop = pos.startX * rowHeight << 1;
      int markX = pos.startY + this.headerOffset;
      int top = pos.endX + this.yOffset;
      int markY = pos.endY + 1 + top + rowTop;
      if (AppConfig.optionCount == 3) {
         markY -= 250;
         PositionListener listener = overlay;
         if (listener == null) {
            display.fillRect(markX, markY, 2, (viewHeight >>> 1) - 50);
         } else {
            listener.onPosition(markX, markY);
         }
      } else {
         display.setColor(16526635);
         if (AppConfig.highDensity) {
            int margin = (rowHeight - this.noteSprite.bufferLength) / 2;
            // Reads the shared value last written by a high-density row-0 drawBeatMarks call, 30
            // until then.
            int offset = baseOffset;
            display.fillRect(markX, top + rowTop - rowHeight + offset, 3, (rowHeight << 1) - offset - margin);
         } else {
            display.fillRect(markX, top + rowTop - rowHeight + 50, 2, markY - top - rowTop + 180);
         }
      }

   }

   /**
    * Draws one row of the line: staff sprite, label strip, clearing of the area right of and below
    * the staff, bar lines at left and left + totalWidth, and the note icons of the first track on
    * the channel. next is the following position; a different startX or null marks this as the
    * last measure on its row. paged and pageIndex only gate the clearing of the area below the
    * last row.
    */
   public void drawLine(boolean paged, Display display, int row, TrackPosition pos, int channel, TrackPosition next, int pageIndex) {
      int viewHeight = display.getViewHeight();
      if (AppConfig.isTrial) {
         viewHeight = AppConfig.displayHeight;
      }

      int rowHeight = viewHeight >> 2;
      int rowTop = pos.startX * rowHeight << 1;
      int left = pos.startY;
      int top = pos.endX + this.yOffset;
      if (PlaybackController.layoutMode == 1) {
         rowHeight <<= 1;
      }

      if (!this.isVisible(rowTop, rowHeight, viewHeight)) {
         return;
      }

      // The last row is drawn lifted when it is shorter than the staff sprite.
      boolean raised = rowHeight + 2 < this.noteSprite.getCapacity() && PlaybackController.layoutMode == row + 1;

      // The color set here is used for the sprite background fills that follow; setColor(0)
      // further down switches to the bar-line color.
      display.setColor(16777215);
      if (AppConfig.highDensity) {
         display.drawIcon(this.noteSprite.owner, left, top + rowTop);
      } else {
         AudioStream sprite = this.noteSprite;
         // Example: rowHeight 150 with a 160-pixel sprite on the last row raises the sprite by 160
         // - 150 = 10, less the one-pixel gap, so it is drawn at top + rowTop - 9.
         if (raised) {
            display.drawIcon(sprite.owner, left, top + rowTop + 1 + rowHeight - sprite.getCapacity());
         } else {
            display.drawIcon(sprite.owner, left, top + rowTop + 1);
         }

         // In trial builds the space between the sprite's bottom and the row's bottom is filled
         // over the sprite's width.
         if (AppConfig.isTrial) {
            int spriteHeight = this.noteSprite.getCapacity();
            display.fillRect(left, top + rowTop + 1 + spriteHeight, this.noteSprite.getChannels(), rowHeight - spriteHeight);
         }
      }

      // Only a line starting exactly at the label column draws the label strip, lifted 7 pixels
      // when the row is raised.
      if (left == PlaybackView.labelColumn) {
         AudioStream sample = pos.sample;
         if (raised) {
            this.drawSprite(display, sample, rowTop - 7, rowHeight);
         } else {
            this.drawSprite(display, sample, rowTop, rowHeight);
         }
      }

      if (AppConfig.showLog && left == 100) {
         display.fillRect(0, top + rowTop, 100, rowHeight);
      }

      // In single-row layout the area under the sprite down to half the view height is filled.
      if (PlaybackController.layoutMode == 1) {
         display.fillRect(left, top + rowTop + 1 + this.noteSprite.getCapacity(), this.noteSprite.getChannels(), (viewHeight >> 1) - this.noteSprite.getCapacity());
      }

      // Last measure on a row: clears everything right of the staff to the view's right edge for
      // the row's height, 7 pixels taller and 6 higher when raised.
      if (next != null && next.startX != pos.startX) {
         int clearX = this.noteSprite.getChannels() + left;
         int clearY = top + rowTop;
         if (raised) {
            clearY -= 6;
            display.fillRect(clearX, clearY, display.getViewWidth() - clearX, rowHeight + 7);
         } else {
            display.fillRect(clearX, clearY + 1, display.getViewWidth() - clearX, rowHeight);
         }
      } else if (next == null) {
         // Last measure overall: clears right of the staff, with larger margins on rows taller
         // than 160 pixels, especially when raised.
         int clearX = this.noteSprite.getChannels() + left;
         int clearY = top + rowTop;
         int belowY = clearY + 1;
         int bottomY = this.noteSprite.getCapacity() + belowY;
         if (rowHeight > 160) {
            if (raised) {
               clearY -= 13;
               display.fillRect(clearX, clearY, display.getViewWidth() - clearX, rowHeight + 24);
            } else {
               display.fillRect(clearX, belowY, display.getViewWidth() - clearX, rowHeight + 10);
            }
         } else {
            display.fillRect(clearX, belowY, display.getViewWidth() - clearX, rowHeight);
         }

         // Only on the last row, and only when unpaged or on the first page, is everything below
         // the sprite cleared across the full width.
         if (PlaybackController.layoutMode == row + 1 && (!paged || pageIndex == 0)) {
            display.fillRect(0, bottomY, display.getViewWidth(), viewHeight - bottomY);
         }
      }

      // Bar lines are drawn at both ends of the line, left and left + totalWidth; their length
      // depends on the row, the density mode and the row height.
      display.setColor(0);
      if (AppConfig.highDensity) {
         if (row == 0) {
            int bufferOffset = this.noteSprite.bufferOffset;
            int lineY = bufferOffset + top + rowTop;
            display.fillRect(left, lineY, 2, rowHeight - bufferOffset);
            display.fillRect(this.totalWidth + left, lineY, 2, rowHeight - this.noteSprite.bufferOffset);
         } else {
            int lineY = top + rowTop;
            display.fillRect(left, lineY, 2, this.noteSprite.bufferLength);
            display.fillRect(this.totalWidth + left, lineY, 2, this.noteSprite.bufferLength);
         }
      } else if (PlaybackController.layoutMode > 1) {
         if (row == 0) {
            // On row 0 the lines start below pos.endY, 10 pixels lower on rows taller than 300;
            // with showLog at the label column the left line moves 100 pixels left.
            int lineY = (rowHeight > 300 ? pos.endY + 11 : pos.endY + 1) + top + rowTop;
            if (AppConfig.showLog && left == PlaybackView.labelColumn) {
               display.fillRect(left - 100, lineY, 1, rowHeight - pos.endY - 1);
            } else {
               display.fillRect(left, lineY, 1, rowHeight - pos.endY - 1);
            }

            display.fillRect(this.totalWidth + left, lineY, 1, rowHeight - pos.endY - 1);
         } else {
            int lineBottom = pos.endY + 1 + top + rowTop + 33;
            if (AppConfig.showLog && left == PlaybackView.labelColumn) {
               int lineX = left - 100;
               if (rowHeight > 300) {
                  display.fillRect(lineX, top + rowTop, 1, lineBottom - top - rowTop + 46);
               } else {
                  display.fillRect(lineX, top + rowTop, 1, lineBottom - top - rowTop + 12);
               }
            } else {
               int lineY = top + rowTop;
               display.fillRect(left, raised ? lineY - 7 : lineY, 1, lineBottom - top - rowTop);
            }

            if (AppConfig.highDensity) {
               display.fillRect(this.totalWidth + left, top + rowTop, 1, this.noteSprite.bufferLength + 1);
            } else {
               int lineY;
               int lineHeight;
               // Right bar-line length steps with row height: more than 300 adds 46, more than 180
               // adds 16 (12 with optionCount 3 or iOS style), more than 160 adds 12, and
               // otherwise 4.
               if (rowHeight > 160) {
                  if (rowHeight > 300) {
                     lineY = top + rowTop;
                     lineHeight = lineBottom - top - rowTop + 46;
                  } else if (rowHeight > 180) {
                     lineY = top + rowTop;
                     if (AppConfig.optionCount != 3 && !PlatformCompat.iosStyle) {
                        lineHeight = lineBottom - top - rowTop + 16;
                     } else {
                        lineHeight = lineBottom - top - rowTop + 12;
                     }
                  } else {
                     if (raised) {
                        lineY = top + rowTop - 7;
                     } else {
                        lineY = top + rowTop;
                     }

                     lineHeight = lineBottom - top - rowTop + 12;
                  }
               } else {
                  lineY = top + rowTop;
                  lineHeight = lineBottom - top - rowTop + 4;
               }

               display.fillRect(this.totalWidth + left, lineY, 1, lineHeight);
            }
         }
      } else {
         // In single-row layout only the right bar line is drawn, and only on rows taller than
         // 330; its length depends on PlaybackController.flag, and flag values not listed draw no
         // line.
         int lineY = pos.endY + 11 + top + rowTop;
         if (rowHeight > 330) {
            byte mode = PlaybackController.flag;
            int lineX = this.totalWidth + left;
            if (rowHeight > 360) {
               if (mode == 0 || mode == 3) {
                  display.fillRect(lineX, lineY, 1, PlaybackView.staffHeight + 89);
               } else if (mode == 1) {
                  display.fillRect(lineX, lineY - 10, 1, 116);
               }
            } else if (mode == 0) {
               display.fillRect(lineX, lineY, 1, 77);
            } else if (mode == 1) {
               display.fillRect(lineX, lineY - 10, 1, 101);
            } else if (mode == 3) {
               display.fillRect(lineX, lineY, 1, PlaybackView.staffHeight + 89);
            }
         }
      }

      // The note pass matches drawNotes, except that the positions come from the row geometry and
      // tied notes sit 60 pixels above the row's bottom.
      if (this.groups != null && !this.groups.isEmpty()) {
         int rowY = top + rowTop;
         int tiedY = rowY + rowHeight - 60;
         int noteY = rowY + 10;

         for(int index = 0; index < this.groups.size(); ++index) {
            NoteTrack track = this.groups.elementAt(index);
            if (track.channel == channel) {
               Vector<NoteEvent> trackNotes = track.notes;
               if (PlaybackController.flag == 3) {
                  noteY += 18;

                  for(int noteIndex = 0; noteIndex < trackNotes.size(); ++noteIndex) {
                     NoteEvent note = trackNotes.elementAt(noteIndex);
                     int extra = note.extra;
                     int kind = extra & 15;
                     int beamCount = (extra & 4080) >> 4;
                     int beamDirection = extra & '\uf000';
                     switch(kind) {
                     case 1:
                        display.drawIcon(PlaybackView.noteIcon1, note.span + left, noteY);
                        break;
                     case 2:
                        display.drawIcon(PlaybackView.noteIcon2, note.span + left, noteY);
                        break;
                     case 3:
                        display.drawIcon(PlaybackView.noteIcon3, note.span + left, noteY);
                     }

                     if (beamDirection > 0) {
                        int beamY;
                        int beamStep;
                        Object beamIcon;
                        if (beamDirection == 4096) {
                           beamY = noteY - 13;
                           beamStep = -8;
                           beamIcon = PlaybackView.beamIconUp;
                        } else {
                           beamY = noteY + 18;
                           beamStep = 8;
                           beamIcon = PlaybackView.beamIconDown;
                        }

                        // Unlike drawNotes, at most three beams are drawn per note.
                        if (beamCount > 3) {
                           beamCount = 3;
                        }

                        for(int beam = 0; beam < beamCount; ++beam) {
                           display.drawIcon(beamIcon, note.span + left + 2, beamY);
                           beamY += beamStep;
                        }
                     }
                  }

                  return;
               }

               for(int noteIndex = 0; noteIndex < trackNotes.size(); ++noteIndex) {
                  NoteEvent note = trackNotes.elementAt(noteIndex);
                  switch(note.extra) {
                  case 1:
                     if (note.isTied) {
                        display.drawIcon(PlaybackView.noteIcon1, note.span + left, tiedY);
                     } else {
                        display.drawIcon(PlaybackView.noteIcon1, note.span + left, noteY);
                     }

                     // A kind-1 note also gets a note head when it has a previous value within 12
                     // of its channel and the row is at least 168 pixels tall; pitchToStep turns
                     // the previous value and scrollOffset into a step count.
                     int lastValue = note.lastValue;
                     if (lastValue > 0 && rowHeight >= 168 && Math.abs(note.channel - lastValue) < 12) {
                        int step = NoteEvent.pitchToStep(note.lastValue, this.scrollOffset);
                        int headY = pos.endY + 1 + top + rowTop;
                        if (rowHeight <= 180) {
                           headY += 50;
                           // Example: on a 170-pixel row, step 4 gives headY - 22, 5.5 pixels per
                           // step; rows taller than 180 use 6 pixels per step from a base 4 pixels
                           // lower.
                           display.drawIcon(PlaybackView.noteHeadIcon, note.span + left, (int)(headY - step * 5.5F));
                        } else {
                           headY += 54;
                           display.drawIcon(PlaybackView.noteHeadIcon, note.span + left, headY - step * 6);
                        }
                     }
                     break;
                  case 2:
                     if (note.isTied) {
                        display.drawIcon(PlaybackView.noteIcon2, note.span + left, tiedY);
                     } else {
                        display.drawIcon(PlaybackView.noteIcon2, note.span + left, noteY);
                     }
                     break;
                  case 3:
                     if (note.isTied) {
                        display.drawIcon(PlaybackView.noteIcon3, note.span + left, tiedY);
                     } else {
                        display.drawIcon(PlaybackView.noteIcon3, note.span + left, noteY);
                     }
                  }
               }

               return;
            }
         }
      }

   }

   /**
    * True when the band from yOffset + offset, height pixels tall, overlaps 0 to viewHeight.
    * Example: yOffset -100, offset 0, height 80 ends at -20 and is hidden.
    */
   public boolean isVisible(int offset, int height, int viewHeight) {
      int top = this.yOffset;
      return top + offset + height > 0 && top + offset < viewHeight;
   }

   /**
    * Longer than half the beat width: with beatWidth 4, hitCount 3 or more qualifies.
    */
   public boolean isLongNote(TrackPosition pos) {
      return pos.hitCount > this.getBeatWidth() >> 1;
   }

   public byte[] getImageBytes() {
      return this.imageBytes;
   }

   public AudioStream getBarSprite() {
      return this.barSprite;
   }

   /**
    * Draws the ungrouped notes as bars 100 pixels below yOffset, scaling start times and pitches
    * from measure units to sprite pixels and skipping notes outside the view.
    */
   public void drawNotesTrack(Display display, int channel) {
      int viewWidth = display.getViewWidth();
      int spriteWidth = this.noteSprite.getChannels();
      int top = this.yOffset;
      int left = this.xOffset;
      // 64 / beatUnit is integer division done first. Example: beatUnit 4 and beatWidth 4 give 64
      // units, so with a 600-pixel sprite startTime 32 lands at left + 10 + 300.
      int measureUnits = 64 / this.getBeatUnit() * this.getBeatWidth();
      Vector<NoteEvent> trackNotes = this.getNotes();
      if (trackNotes != null && trackNotes.size() > 0) {
         top += 100;

         for (NoteEvent note : trackNotes) {
            int noteX = note.startTime * spriteWidth / measureUnits + left + 10;
            int noteWidth = note.pitch * spriteWidth / measureUnits;
            if (noteX < viewWidth && noteX + noteWidth > 0) {
               note.apply(display, noteX, top, noteWidth);
            }
         }

      }
   }

   /**
    * Uses the real view height, even in trial builds, and the same row formula as drawLine; draws
    * nothing without a playhead icon.
    */
   public void drawTitle(Display display, TrackPosition pos) {
      int rowTop = (display.getViewHeight() >> 2) * pos.startX << 1;
      int left = pos.startY;
      int top = pos.endX + this.yOffset;
      Object icon = PlaybackView.playheadIcon;
      if (icon != null) {
         left += 20;
         display.drawIcon(icon, left, top + rowTop);
      }

   }

   /**
    * Replaces all groups with those in the stream: an int count, then per group an int channel, an
    * int note count and that many NoteEvent records. This is the layout save writes.
    */
   public void readGroups(DataInputStream stream) {
      if (this.groups == null) {
         this.groups = new Vector<>();
      }

      this.groups.clear();

      try {
         int groupCount = stream.readInt();

         for(int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
            int channel = stream.readInt();
            int noteCount = stream.readInt();
            NoteTrack track = new NoteTrack(channel);

            for(int noteIndex = 0; noteIndex < noteCount; ++noteIndex) {
               NoteEvent note = new NoteEvent();
               note.readFrom(stream);
               track.notes.addElement(note);
            }

            this.groups.addElement(track);
         }
      } catch (Exception e) {
         // Errors are printed, not thrown, so groups read before the failure stay in place and the
         // rest are missing.
         e.printStackTrace();
      }

   }

   /**
    * Streams below the version threshold carry no margins; then nothing is read and both margins
    * keep their values. marginLeft goes through setMarginLeft's adjustment, marginRight is stored
    * as read.
    */
   public void readMargins(DataInputStream stream, int version) {
      try {
         if (version >= 16912384) {
            this.setMarginLeft(stream.readInt());
            this.marginRight = stream.readInt();
         }
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }

   }

   /**
    * With no groups at all every channel counts as having a tap note; otherwise it needs a track
    * on that channel with a note whose extra is exactly 1, and a missing track gives false.
    */
   public boolean hasTapNote(int channel) {
      if (this.groups != null && !this.groups.isEmpty()) {
         Vector<NoteEvent> trackNotes = this.findNotes(channel);
         if (trackNotes != null) {
            for (NoteEvent note : trackNotes) {
               if (note.extra == 1) {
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
    * Throws ArrayIndexOutOfBoundsException for an index outside notes, before anything is moved.
    */
   public void hideNote(int index) {
      this.hiddenNotes.addElement(this.notes.elementAt(index));
      this.notes.removeElementAt(index);
   }

   public int getSpacing() {
      return this.spacing;
   }

   public int getLabelOffset() {
      return this.labelOffset;
   }

   /**
    * Restores hidden notes first, so the new track gets independent copies of every note, hidden
    * ones included. Calling it twice with one channel adds a second track that findNotes never
    * returns.
    */
   public void addGroup(int channel) {
      NoteTrack track = new NoteTrack(channel);
      this.groups.addElement(track);
      this.restoreHiddenNotes();

      for(int index = 0; index < this.notes.size(); ++index) {
         NoteEvent source = this.notes.elementAt(index);
         NoteEvent copy = new NoteEvent();
         copy.reset();
         copy.copyFrom(source);
         track.notes.addElement(copy);
      }

   }

   public int getHeaderOffset() {
      return this.headerOffset;
   }

   public void setHeaderOffset(int headerOffset) {
      this.headerOffset = headerOffset;
   }

   public void setScrollOffset(int scrollOffset) {
      this.scrollOffset = scrollOffset;
   }

   /**
    * Makes sure a track exists for PlaybackView.defaultTrack, then returns its note with the
    * smallest span, skipping kind 3 notes; ties keep the earlier note and null means no candidate.
    */
   public NoteEvent findNearestNote() {
      if (this.groups.isEmpty()) {
         this.addGroup(PlaybackView.defaultTrack);
      }

      Vector<NoteEvent> trackNotes = this.findNotes(PlaybackView.defaultTrack);
      // Covers groups that exist but lack the default track; the first check only handles an empty
      // list.
      if (trackNotes == null) {
         this.addGroup(PlaybackView.defaultTrack);
         trackNotes = this.findNotes(PlaybackView.defaultTrack);
      }

      NoteEvent nearest = null;
      if (trackNotes != null) {
         for (NoteEvent note : trackNotes) {
            if (note.extra != 3 && (nearest == null || nearest.span > note.span)) {
               nearest = note;
            }
         }
      }

      return nearest;
   }

   /**
    * 10000 stands in for no note, so callers comparing spans treat it as far to the right.
    */
   public int getNearestNoteX() {
      NoteEvent nearest = this.findNearestNote();
      return nearest != null ? nearest.span : 10000;
   }

   /**
    * Scales by 1.5 in high density, then adds 15. Example: 30 becomes 60 in high density and 45
    * otherwise.
    */
   public void setMarginLeft(int marginLeft) {
      if (AppConfig.highDensity) {
         marginLeft += marginLeft >> 1;
      }

      marginLeft = marginLeft + 15;
      this.marginLeft = marginLeft;
   }

   public AudioStream getNoteSprite() {
      return this.noteSprite;
   }

   public void setXOffset(int xOffset) {
      this.xOffset = xOffset;
   }

   public void setYOffset(int yOffset) {
      this.yOffset = yOffset;
   }

   public byte[] getRawData() {
      return this.rawData;
   }

   public void setPadding(int padding) {
      this.padding = padding;
   }

   public boolean isLoaded() {
      return this.loaded;
   }

   public Vector<NoteEvent> getNotes() {
      return this.notes;
   }

   /**
    * measureDuration is recomputed only when the tempo changes, but scale always is, so this call
    * also picks up margin or width changes.
    */
   public void setBpm(int bpm) {
      if (this.bpm != bpm) {
         this.bpm = bpm;
         this.updateMeasureDuration();
      }

      this.updateScale();
   }

   public int getXOffset() {
      return this.xOffset;
   }

   public int getBpm() {
      return this.bpm;
   }

   public int getSavedBpm() {
      return this.savedBpm;
   }

   /**
    * Milliseconds per beat, truncated: bpm 120 gives 500 and bpm 7 gives 8571. A bpm of 0 gives
    * Long.MAX_VALUE through the double infinity.
    */
   public long getBeatDuration() {
      double beatsPerMinute = (double)this.bpm;
      return (long)(60.0D / beatsPerMinute * 1000.0D);
   }

   public long getMeasureDuration() {
      return this.measureDuration;
   }

   public int getBeatUnit() {
      return this.beatUnit;
   }

   public int getBeatWidth() {
      return this.beatWidth;
   }

   public int getTotalWidth() {
      return this.totalWidth;
   }

   /**
    * Hidden notes go to the end of notes, so their original positions are not restored.
    */
   public void restoreHiddenNotes() {
      this.notes.addAll(this.hiddenNotes);
      this.hiddenNotes.clear();
   }

   /**
    * Closes both sprites and drops all data and collections.
    */
   public void release() {
      this.imageBytes = null;
      if (this.barSprite != null) {
         this.barSprite.close();
         this.barSprite = null;
      }

      this.rawData = null;
      if (this.noteSprite != null) {
         this.noteSprite.close();
         this.noteSprite = null;
      }

      if (this.notes != null) {
         this.notes.clear();
         this.notes = null;
      }

      if (this.hiddenNotes != null) {
         this.hiddenNotes.clear();
         this.hiddenNotes = null;
      }

      if (this.markers != null) {
         this.markers.clear();
         this.markers = null;
      }

      if (this.groups != null) {
         this.groups.clear();
         this.groups = null;
      }

   }

   /**
    * Also zeroes headerOffset, which drawLabel adds to its marker position.
    */
   public void clearGroups() {
      this.groups.clear();
      this.headerOffset = 0;
   }

   /**
    * Mirrors setBpm with savedBpm as the target tempo.
    */
   public void resetBpm() {
      if (this.bpm != this.savedBpm) {
         this.bpm = this.savedBpm;
         this.updateMeasureDuration();
      }

      this.updateScale();
   }

   /**
    * Reads in order: bpm, beatWidth, beatUnit, image length and bytes, labelOffset, raw length and
    * bytes, totalWidth, then notes and two unused ints when the version allows. Notes are appended
    * to the existing list, not replacing it. Scale uses the current margins, so margins read later
    * need setBpm or resetBpm to take effect. Any failure is rethrown unchecked.
    */
   public void load(DataInputStream stream, int version) {
      try {
         this.bpm = stream.readInt();
         this.savedBpm = this.bpm;
         this.beatWidth = stream.readInt();
         this.beatUnit = stream.readInt();
         int imageLength = stream.readInt();
         if (imageLength > 0) {
            this.imageBytes = readBytes(stream, imageLength);
            this.barSprite.write(this.imageBytes);
         }

         this.labelOffset = stream.readInt();
         // High density enlarges the label offset: below 380 pixels of screen width by 1.5 minus 3
         // (40 becomes 57), otherwise by a quarter of the short side minus 370.
         if (AppConfig.highDensity) {
            if (PlaybackView.screenWidth < 380) {
               this.labelOffset += this.labelOffset >> 1;
               this.labelOffset -= 3;
            } else {
               this.labelOffset += SettingDevice.getShortSide() / 4 - 370;
            }
         }

         this.rawData = readBytes(stream, stream.readInt());
         this.totalWidth = stream.readInt();
         int sourceHeight = 0;
         // High density widens the line by half (600 becomes 900) and converts the raw data to
         // that width. The cast requires the note sprite to be gogo.gogomusic.player.v, or it
         // throws ClassCastException.
         if (AppConfig.highDensity) {
            this.totalWidth += this.totalWidth >> 1;
            this.rawData = this.noteSprite.convert(this.rawData, this.totalWidth, 0);
            sourceHeight = ((gogo.gogomusic.player.v)this.noteSprite).getSourceHeight();
         }

         this.noteSprite.setMode(this.totalWidth);
         // The bar image is rescaled to 1.5 times its width and to a height scaled from
         // sourceHeight to a quarter of the short side. The label offset is then recomputed from
         // the first non-empty row, and the shared PlaybackView.labelColumn is set to 150.
         if (imageLength > 0 && AppConfig.highDensity) {
            this.imageBytes = this.barSprite.convert(this.imageBytes, this.barSprite.getChannels() + (this.barSprite.getChannels() >> 1), this.barSprite.getCapacity() * (SettingDevice.getShortSide() >> 2) / sourceHeight);
            this.barSprite.write(this.imageBytes);
            this.labelOffset = this.noteSprite.bufferOffset - this.findFirstFrame();
            PlaybackView.labelColumn = 150;
         }

         if (version >= 16844032) {
            int noteCount = stream.readInt();

            for(int index = 0; index < noteCount; ++index) {
               NoteEvent note = NoteFactory.create();
               note.readFrom(stream, version);
               this.notes.addElement(note);
            }
         }

         // Two ints present in newer streams are read only to keep the stream aligned.
         if (version >= 16910336) {
            stream.readInt();
            stream.readInt();
         }

         // Done last, after bpm, beatUnit and totalWidth hold their final values.
         this.updateMeasureDuration();
         this.updateScale();
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }

   }

   /**
    * Writes the group layout readGroups expects; with no groups only a zero count is written.
    * Errors are printed, not thrown, so the stream may end partway through a group.
    */
   public void save(DataOutputStream stream) {
      try {
         if (this.groups != null && !this.groups.isEmpty()) {
            int groupCount = this.groups.size();
            stream.writeInt(groupCount);

            for(int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
               NoteTrack track = this.groups.elementAt(groupIndex);
               stream.writeInt(track.channel);
               Vector<NoteEvent> trackNotes = track.notes;
               int noteCount = trackNotes.size();
               stream.writeInt(noteCount);

               for(int noteIndex = 0; noteIndex < noteCount; ++noteIndex) {
                  trackNotes.elementAt(noteIndex).writeTo(stream);
               }
            }
         } else {
            stream.writeInt(0);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Failures are rethrown unchecked through sneakyThrow.
    */
   public void readFlag(DataInputStream stream) {
      try {
         this.loaded = stream.readBoolean();
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }

   }

   // Reads the given number of bytes, growing the buffer only as data arrives.
   private static byte[] readBytes(DataInputStream stream, int length) throws IOException {
      // Negative lengths are rejected, a length of 0 returns an empty array, and the initial
      // capacity is capped at 8192 so a large declared length allocates nothing up front. A stream
      // ending early throws EOFException.
      if (length < 0) {
         throw new IOException("Negative length: " + length);
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
      byte[] buffer = new byte[8192];
      int remaining = length;
      while (remaining > 0) {
         int count = stream.read(buffer, 0, Math.min(buffer.length, remaining));
         if (count < 0) {
            throw new EOFException();
         }

         out.write(buffer, 0, count);
         remaining -= count;
      }

      return out.toByteArray();
   }

   // Rethrows any throwable, checked or not, without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The method never returns normally; callers write throw sneakyThrow(t) so the compiler sees
      // the statement end there, and the unchecked cast lets checked exceptions pass without a
      // throws clause.
      throw (T) thrown;
   }

}
