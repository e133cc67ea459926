/*
 * Scores a recorded performance against a song's notes, bar by bar. start loads tuning and
 * threshold settings, opens SmartFFT with the source given to setSource, then walks track 0's bar
 * order: readChunks from the subclass supplies each bar's audio, analyzeSamples turns detected
 * frequencies into note indexes held as NoteHit entries with a time to live in cache, and
 * collectBlocks matches them against the bar's NoteEvent blocks and grades each block as type 1, 2
 * or 3. scoreBlocks turns those grades into counts and a running score for onCounts, and
 * finishScores reports a final percentage through onScore. The cache and the three block lists are
 * guarded by lock.
 */
package gogo.gogomusic.pitch;

import engine.audio.analysis.model.NoteHit;
import gogo.gogomusic.common.AppGlobals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Vector;

public abstract class PitchAnalyzer
{
    /**
     * Together with minIndex, the inclusive index bounds noteIndexOf searches, set by setRange;
     * both default to 0, so before setRange only index 0 is checked.
     */
    private static int maxIndex;
    public static long lastTimeMillis;
    private static int minIndex;
    public static float[] noteFrequencies;
    /**
     * One inclusive low/high band per index 0 to 87, tested against the tuned frequency; values in
     * the gaps between bands match no index.
     */
    public static double[][] noteRanges;
    /**
     * Per-index divisor for the weight collectBlocks gives a matched block.
     */
    public static final int[] noteWidths;
    /**
     * Factor applied to each detected frequency before lookup; 1.0 until loadSettings reads a
     * stored reference.
     */
    public static double tuningScale;

    /**
     * Set by chooseMode; modes 1 and 3 change time margins, weights and grade limits, and any
     * other value takes the default branches.
     */
    protected int mode;
    /**
     * Tallies of type 3, 2 and 1 grades made by scoreBlocks; they carry across bars until
     * resetCounts runs in start.
     */
    protected int highCount;
    protected int midCount;
    protected int lowCount;
    protected int score;
    /**
     * Index of the first detected frequency; lastNote keeps it so a frame with no detection
     * repeats the previous note.
     */
    protected int currentNote;
    private int lastNote;
    /**
     * Start, in readChunks units, of the bar being read; assignNotes resets it and each
     * processBlocks call advances it by one bar length.
     */
    private int position;
    /**
     * 0 takes all notes, 1 skips notes with state 1, 2 skips notes with state 0; it also selects
     * which tracks tryRelease checks.
     */
    protected int channel;
    protected String sourceName;
    protected String sourceKey;
    protected Object sourceData;
    /**
     * First entry of track 0's bar order that assignNotes processes.
     */
    private int startIndex;
    /**
     * Scratch list gatherBlocks refills for each track.
     */
    protected Vector<NoteEvent> currentBlocks;
    private Vector<Integer> detectedNotes;
    private Vector<Double> detectedAmps;
    protected boolean enabled;
    /**
     * Up to three note indexes from the last analyzeSamples call, compared by assignModes with
     * PlayState's expected notes.
     */
    protected Vector<Integer> recentNotes;
    private final String historyPath;
    private final String amplPath;
    protected Object lock;
    /**
     * Detected notes still counted as sounding; each entry's ttl is the number of frames left
     * before it is dropped.
     */
    protected Vector<NoteHit> cache;
    /**
     * Filled by gatherBlocks for one time: candidateBlocks lie inside the lead-in and margin
     * window, displayBlocks are sounding at that time, activeBlocks are ungraded blocks past their
     * grading point.
     */
    protected Vector<NoteEvent> displayBlocks;
    protected Vector<NoteEvent> activeBlocks;
    protected Vector<NoteEvent> candidateBlocks;

    public PitchAnalyzer() {
        this.currentBlocks = new Vector<NoteEvent>();
        this.detectedNotes = new Vector<Integer>(5);
        this.detectedAmps = new Vector<Double>(5);
        this.enabled = false;
        this.recentNotes = new Vector<Integer>(3);
        this.historyPath = AppGlobals.getRootPath() + "/history/A";
        this.amplPath = AppGlobals.getRootPath() + "/history/AMPL";
        // lastTimeMillis is static, so constructing any analyzer clears the value markTime stored
        // for all of them.
        PitchAnalyzer.lastTimeMillis = 0L;
        this.lock = new Object();
        this.cache = new Vector<NoteHit>(100);
        this.displayBlocks = new Vector<NoteEvent>(20);
        this.activeBlocks = new Vector<NoteEvent>(20);
        this.candidateBlocks = new Vector<NoteEvent>(20);
    }

    /**
     * Returns the first index from minIndex to maxIndex whose band holds the tuned frequency, or
     * -1. For a stored reference of 442, tuningScale is 440/442, so 442 Hz scales to 440 and lands
     * in band 48 (428.2 to 453.0).
     */
    public static int noteIndexOf(final double frequency) {
        final int minIndex = PitchAnalyzer.minIndex - 3;
        final int maxIndex = PitchAnalyzer.maxIndex + 3;
        final double scaled = frequency * PitchAnalyzer.tuningScale;
        for (int i = PitchAnalyzer.minIndex; i <= PitchAnalyzer.maxIndex; ++i) {
            if (scaled >= PitchAnalyzer.noteRanges[i][0] && scaled <= PitchAnalyzer.noteRanges[i][1]) {
                return i;
            }
        }
        return -1;
    }

    private void removeEntries(final Vector<NoteHit> vector) {
        synchronized (this.lock) {
            // Walks backward so each removal leaves the elements still to check at their indexes.
            for (int i = this.cache.size() - 1; i >= 0; --i) {
                if (vector.contains(this.cache.elementAt(i))) {
                    this.cache.removeElementAt(i);
                }
            }
        }
    }

    /**
     * All or nothing: every note within 10 units of the page's first position needs a cached hit
     * of the same pitch, or the result is null. With no note that close it returns an empty
     * vector, which callers treat as a match; two notes of one pitch add the same hit twice.
     */
    private Vector<NoteHit> collectCacheEntries(final PageCache pageCache) {
        final int playPosition = pageCache.getFirstPosition();
        final Vector<NoteHit> vector = new Vector<NoteHit>();
        for (final NoteEvent noteEvent : pageCache.getNotes()) {
            if (Math.abs(noteEvent.offset - playPosition) < 10) {
                boolean found = false;
                synchronized (this.lock) {
                    for (final NoteHit hit : this.cache) {
                        if (hit.note == noteEvent.targetPitch) {
                            found = true;
                            vector.addElement(hit);
                            break;
                        }
                    }
                    if (!found) {
                        return null;
                    }
                }
            }
        }
        return vector;
    }

    private void processBlocks(final Vector<PageCache> vector, final int bar, final PlaybackEngine playbackEngine) {
        final PageCache pageCache = vector.firstElement();
        long margin = pageCache.getTempo();
        // Bar length in readChunks units, with integer division after the multiply by 4: tempo
        // 500, 4 beats, counter 3 gives 500*4/4*3 = 1500.
        final long barLength = margin * 4L / pageCache.getBeats() * pageCache.getCounter();
        if (this.mode != 1) {
            // The read window is padded on both sides by a full tempo in mode 1, a quarter in mode
            // 3 and half otherwise.
            margin /= ((this.mode != 3) ? 2L : 4L);
        }
        final Vector<AudioChunk> chunks = this.readChunks((int) (this.position - margin), (int) (this.position + barLength + margin));
        if (chunks.size() != 0) {
            int offset = 0;
            for (final AudioChunk chunk : chunks) {
                this.analyzeSamples(chunk.data, chunk.data.length);
                // Converts the offset from the first chunk into steps of tempo/16, the grid
                // gatherBlocks uses, where a bar spans 64/beats*counter steps; with tempo 500,
                // offset 250 becomes step 8.
                this.collectBlocks(offset / (pageCache.getTempo() / 16.0f), bar, playbackEngine);
                offset += chunk.length;
            }
            // Only bars with audio are scored, but position below advances either way so later
            // bars keep their place.
            this.scoreBlocks(vector, bar);
        }
        this.position = (int) (this.position + barLength);
    }

    public static void setRange(final int from, final int to) {
        // Clamps to the tables' 0 to 87 range; a from greater than to leaves nothing to search, so
        // noteIndexOf returns -1.
        PitchAnalyzer.maxIndex = ((to > 87) ? 87 : to);
        PitchAnalyzer.minIndex = ((from < 0) ? 0 : from);
    }

    private void assignNotes(final PlaybackEngine playbackEngine) {
        // The bar number passed on is i, the place in track 0's order, while intValue picks which
        // item of each track holds that bar; the second track is added only when the engine has
        // more than one.
        final Vector<Integer> activeOrder = playbackEngine.getTrack(0).activeOrder();
        this.position = 0;
        final Vector<PageCache> vector = new Vector<PageCache>();
        for (int i = this.startIndex; i < activeOrder.size(); ++i) {
            final int intValue = activeOrder.elementAt(i);
            vector.clear();
            vector.addElement(playbackEngine.getTrack(0).getItem(intValue));
            if (playbackEngine.getTrackCount() > 1) {
                vector.addElement(playbackEngine.getTrack(1).getItem(intValue));
            }
            this.processBlocks(vector, i, playbackEngine);
        }
    }

    private void loadAmplFile() {
        final File file = new File(this.amplPath);
        // A missing or empty file leaves SmartFFT.threshold as it was; otherwise the whole file is
        // read as text and parsed as one double, and a read or parse error is printed and also
        // leaves the threshold unchanged.
        if (file.exists() && file.length() > 0L) {
            try {
                final DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file));
                String string = "";
                while (dataInputStream.available() > 0) {
                    string = string + (char) dataInputStream.readByte();
                }
                dataInputStream.close();
                System.out.println("ampl val " + string);
                SmartFFT.threshold = Double.parseDouble(string);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void decayCache() {
        synchronized (this.lock) {
            for (int i = this.cache.size() - 1; i >= 0; --i) {
                final NoteHit hit = this.cache.elementAt(i);
                // Entries already at ttl 0 are skipped here, so they stay until something else
                // removes them.
                if (hit.ttl > 0 && --hit.ttl == 0) {
                    this.cache.removeElementAt(i);
                }
            }
        }
    }

    private void finishScores() {
        if (this.midCount == 0 && this.highCount == 0 && this.lowCount == 0) {
            this.onScore(0);
        }
        else {
            // Percentage with high grades counting double: mid 3, high 2, low 1 gives
            // (3+4)*100/(3+4+1) = 87 after integer division.
            this.onScore((this.midCount + 2 * this.highCount) * 100 / (this.midCount + 2 * this.highCount + this.lowCount));
        }
    }

    private void resetCounts() {
        this.highCount = 0;
        this.midCount = 0;
        this.lowCount = 0;
        this.score = 0;
    }

    public abstract Vector<AudioChunk> readChunks(final int p0, final int p1);

    public void onFrame(final float time, final int bar, final PlaybackEngine playbackEngine) {
    }

    public abstract void onScore(final int p0);

    public abstract void onCounts(final int p0, final int p1, final int p2, final int p3);

    public void start(final PlaybackEngine playbackEngine, final int channel) {
        // Settings must load before SmartFFT opens so tuningScale and the threshold apply;
        // setSource must have run, since sourceName and sourceKey are turned into char arrays, and
        // SmartFFT is released before the final score is reported.
        this.loadSettings();
        this.resetCounts();
        SmartFFT.init(this.sourceName.toCharArray(), this.sourceKey.toCharArray(), this.sourceData);
        this.channel = channel;
        this.assignNotes(playbackEngine);
        SmartFFT.release();
        this.finishScores();
    }

    public void setSource(final String sourceName, final String sourceKey, final Object sourceData) {
        this.sourceName = sourceName;
        this.sourceKey = sourceKey;
        this.sourceData = sourceData;
    }

    /**
     * Adds the graded notes of this bar in each page to the running tallies; type 0 and any type
     * beyond 1 to 3 are skipped.
     */
    protected void scoreBlocks(final Vector<PageCache> vector, final int bar) {
        for (int i = 0; i < vector.size(); ++i) {
            final Vector<NoteEvent> notes = vector.elementAt(i).getGroup(bar);
            if (notes != null) {
                for (final NoteEvent noteEvent : notes) {
                    if (this.channel != 2 || noteEvent.state != 0) {
                        if (this.channel == 1 && noteEvent.state == 1) {
                            continue;
                        }
                        // With violin a high grade adds 90 in all and a mid grade 40; a low grade
                        // takes off 10, or 20 with violin, and only a low grade clamps the score
                        // at 0, so score 5 minus 20 becomes 0.
                        if (noteEvent.type == 3) {
                            ++this.highCount;
                            this.score += 30;
                            if (AppConfig.defaultInstrument.equals("voilin") || AppConfig.violinEnabled) {
                                this.score += 60;
                            }
                        }
                        else if (noteEvent.type == 2) {
                            ++this.midCount;
                            this.score += 10;
                            if (AppConfig.defaultInstrument.equals("voilin") || AppConfig.violinEnabled) {
                                this.score += 30;
                            }
                        }
                        else {
                            if (noteEvent.type != 1) {
                                continue;
                            }
                            ++this.lowCount;
                            this.score -= 10;
                            if (AppConfig.defaultInstrument.equals("voilin") || AppConfig.violinEnabled) {
                                final int score = this.score;
                                this.score = score - 10;
                            }
                            if (this.score >= 0) {
                                continue;
                            }
                            this.score = 0;
                        }
                    }
                }
            }
        }
        // Reports totals over every bar so far, not just this one.
        this.onCounts(this.midCount, this.lowCount, this.highCount, this.score);
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Turns one chunk's detected frequencies into note indexes: the first sets currentNote, up to
     * three go to recentNotes, and octave duplicates are merged before each note renews or creates
     * a cache entry.
     */
    public void analyzeSamples(final byte[] samples, final int length) {
        synchronized (this.lock) {
            final Vector<Double> vector = SmartFFT.detectFrequencies(samples, this.sourceName, this.sourceKey);
            SmartFFT.keepStrongestThree();
            if (vector.size() > 0) {
                System.out.println("ok");
                this.recentNotes.clear();
                // With counter 1 only the first note is kept; otherwise three slots are filled,
                // padded with 0 when fewer were found.
                if (AppConfig.counter != 1) {
                    for (int i = 0; i < 3; ++i) {
                        if (i < vector.size()) {
                            this.recentNotes.addElement(noteIndexOf(vector.elementAt(i)));
                        }
                        else {
                            this.recentNotes.addElement(0);
                        }
                    }
                }
                else {
                    this.recentNotes.addElement(noteIndexOf(vector.elementAt(0)));
                }
                this.lastNote = (this.currentNote = noteIndexOf(vector.elementAt(0)));
            }
            else {
                // With nothing detected, the previous note fills all three slots so assignModes
                // still sees it.
                this.currentNote = this.lastNote;
                this.recentNotes.clear();
                for (int j = 0; j < 3; ++j) {
                    this.recentNotes.addElement(this.currentNote);
                }
            }
            this.detectedNotes.clear();
            this.detectedAmps.clear();
            final Iterator<Double> iterator = vector.iterator();
            while (iterator.hasNext()) {
                final double doubleValue = (double) iterator.next();
                final int noteIndex = noteIndexOf(doubleValue);
                int merged = 0;
                if (AppConfig.counter != 1) {
                    // notes a whole number of octaves apart are kept once, as the higher one
                    for (int k = 0; k < this.detectedNotes.size(); ++k) {
                        // Example: with 36 then 48 detected, 48 replaces 36 and moves to the end
                        // of the list; a later 24 is dropped because 48-24 is 36, a multiple of
                        // 12. detectedAmps is edited in step so both lists stay index-aligned.
                        final int intValue = this.detectedNotes.elementAt(k);
                        if (intValue >= noteIndex) {
                            if ((intValue - noteIndex) % 12 == 0) {
                                merged = 1;
                                break;
                            }
                        }
                        else if ((noteIndex - intValue) % 12 == 0) {
                            this.detectedNotes.removeElementAt(k);
                            this.detectedNotes.addElement(noteIndex);
                            this.detectedAmps.removeElementAt(k);
                            this.detectedAmps.addElement(doubleValue);
                            merged = 1;
                            break;
                        }
                    }
                }
                if (merged != 0) {
                    continue;
                }
                this.detectedNotes.addElement(noteIndex);
                this.detectedAmps.addElement(doubleValue);
            }
            for (int index = 0, size = this.detectedNotes.size(); index < size; ++index) {
                final int note = this.detectedNotes.elementAt(index);
                // Index -1 means no band matched and is not cached; a note already cached only has
                // its ttl renewed, 10 with violin or 6 otherwise, and keeps its first frequency.
                if (note >= 0) {
                    boolean missing = true;
                    for (final NoteHit hit : this.cache) {
                        if (hit.note == note) {
                            hit.ttl = (AppConfig.violinEnabled ? 10 : 6);
                            missing = false;
                            break;
                        }
                    }
                    if (missing) {
                        final NoteHit newHit = new NoteHit();
                        newHit.note = note;
                        newHit.ttl = (AppConfig.violinEnabled ? 10 : 6);
                        // Stores the raw detected value, before tuningScale is applied.
                        newHit.frequency = this.detectedAmps.elementAt(index);
                        this.cache.addElement(newHit);
                    }
                }
            }
        }
    }

    /**
     * Returns true and removes the matched hits when the current item of the checked tracks is
     * fully covered by cached notes: channel 0 needs track 0 and, with more than one active track,
     * track 1 too; channel 1 needs track 0; channel 2 needs track 1 and fails with one active
     * track. On failure, or with another channel value, the cache ages one step instead.
     */
    public boolean tryRelease(final PlaybackEngine playbackEngine) {
        final LineLayout track = playbackEngine.getTrack(0);
        switch (this.channel) {
            case 0: {
                final Vector<NoteHit> entries = this.collectCacheEntries(track.currentItem());
                if (entries != null) {
                    if (PlaybackEngine.activeTracks <= 1) {
                        this.removeEntries(entries);
                        return true;
                    }
                    final Vector<NoteHit> secondEntries = this.collectCacheEntries(playbackEngine.getTrack(1).currentItem());
                    if (secondEntries != null) {
                        // Nothing is removed until both tracks match, so a match on track 0 alone
                        // leaves its hits in place.
                        this.removeEntries(entries);
                        this.removeEntries(secondEntries);
                        return true;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 1: {
                final Vector<NoteHit> entries = this.collectCacheEntries(track.currentItem());
                if (entries != null) {
                    this.removeEntries(entries);
                    return true;
                }
                break;
            }
            case 2: {
                if (PlaybackEngine.activeTracks > 1) {
                    final Vector<NoteHit> entries = this.collectCacheEntries(playbackEngine.getTrack(1).currentItem());
                    if (entries != null) {
                        this.removeEntries(entries);
                        return true;
                    }
                    break;
                }
                else {
                    break;
                }
            }
        }
        this.decayCache();
        return false;
    }

    protected void loadSettings() {
        final File file = new File(this.historyPath);
        if (file.exists()) {
            try {
                final DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file));
                try {
                    if (dataInputStream.available() > 0) {
                        // Maps the stored reference pitch onto 440; an empty file leaves
                        // tuningScale as it was, read errors are ignored, and being static a value
                        // loaded earlier stays in effect.
                        PitchAnalyzer.tuningScale = 440.0 / dataInputStream.readDouble();
                    }
                    System.out.println("A val 440.0");
                }
                finally {
                    dataInputStream.close();
                }
            }
            catch (Exception ex) {}
        }
        this.loadAmplFile();
    }

    /**
     * Grades blocks around one analysis frame: cached notes matching a candidate add weighted
     * counts to it and to notes overlapping it, and with no match the sounding blocks collect
     * misses before the cache ages and active blocks are graded.
     */
    protected void collectBlocks(final float time, final int bar, final PlaybackEngine playbackEngine) {
        synchronized (this.lock) {
            this.activeBlocks.clear();
            this.candidateBlocks.clear();
            this.displayBlocks.clear();
            this.gatherBlocks(time, bar, playbackEngine);
            NoteEvent matchedBlock = null;
            // stays set once any candidate has matched a detected note
            boolean matched = false;
            for (final NoteEvent noteEvent : this.candidateBlocks) {
                int weight = 0;
                for (final NoteHit hit : this.cache) {
                    if (hit.note == noteEvent.targetPitch) {
                        if (PitchAnalyzer.noteWidths[hit.note] < 14) {
                            // Narrower entries weigh more: width 4 gives 14/4+1 = 4, width 1 gives
                            // 15; widths of 14 or more add 1 to the block and pass weight 2 to its
                            // overlaps.
                            weight = 14 / PitchAnalyzer.noteWidths[hit.note] + 1;
                            noteEvent.addCount(weight);
                        }
                        else {
                            weight = 2;
                            noteEvent.addCount(1);
                        }
                        matchedBlock = noteEvent;
                        matched = true;
                        break;
                    }
                }
                // Because matched is never reset, this pass also runs for candidates after the
                // first match, reusing the latest matchedBlock and weight.
                if (matched) {
                    final int trackCount = playbackEngine.getTrackCount();
                    for (int i = 0; i < trackCount; ++i) {
                        final LineLayout track = playbackEngine.getTrack(i);
                        final Vector<NoteEvent> notes = track.getItem(track.activeOrder().elementAt(bar)).getGroup(bar);
                        if (notes != null) {
                            if (matchedBlock != null) {
                                final int start = matchedBlock.getStart();
                                final int end = start + matchedBlock.length;
                                for (final NoteEvent other : notes) {
                                    final int note = other.targetPitch;
                                    final int otherStart = other.getStart();
                                    final int otherEnd = otherStart + other.length;
                                    // Overlap holds when other lies inside the matched block, the
                                    // matched end falls in (otherStart, otherEnd], or its start in
                                    // [otherStart, otherEnd); [8,16) and [12,20) overlap by the
                                    // second case. A matched block present in the group passes the
                                    // first test and gains weight again.
                                    if (note >= 0 && ((start <= otherStart && end >= otherEnd) || (end > otherStart && end <= otherEnd) || (start >= otherStart && start < otherEnd))) {
                                        other.addCount(weight);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Misses count only when no candidate matched; mode 3 counts each twice, and channels
            // other than 0 also record the detected note on the block.
            if (!matched) {
                for (final NoteEvent noteEvent : this.displayBlocks) {
                    noteEvent.incrementHitCount();
                    if (this.mode == 3) {
                        noteEvent.incrementHitCount();
                    }
                    if (this.channel != 0) {
                        noteEvent.recordKey(this.currentNote);
                    }
                }
            }
            // Each frame ages cached notes by 1, or 2 in mode 3, and removes them on reaching 0;
            // entries already at 0 are left.
            for (int j = this.cache.size() - 1; j >= 0; --j) {
                final NoteHit hit = this.cache.elementAt(j);
                if (hit.ttl > 0) {
                    --hit.ttl;
                    if (this.mode == 3 && hit.ttl > 0) {
                        --hit.ttl;
                    }
                    if (hit.ttl == 0) {
                        this.cache.removeElementAt(j);
                    }
                }
            }
            this.classifyBlocks();
        }
    }

    public void setStartIndex(final int startIndex) {
        this.startIndex = startIndex;
    }

    public void configureAmpl(final PlaybackEngine playbackEngine) {
        SmartFFT.threshold = ((playbackEngine.getRenderer().getViewWidth() > 800) ? SpectrumPresets.thresholds[6] : SpectrumPresets.thresholds[1]);
        this.loadAmplFile();
        System.out.println("custom ampl " + SmartFFT.threshold);
    }

    /**
     * Grades each active block from count as hits and hitCount as misses: ratio = weighted
     * hits*100/(weighted hits + misses). Mode 1 example: 2 hits weigh 12, with 8 misses the ratio
     * is 12*100/20 = 60, not above 60 but above 30, so type 2.
     */
    protected void classifyBlocks() {
        for (final NoteEvent noteEvent : this.activeBlocks) {
            final int hits = noteEvent.count;
            final int misses = noteEvent.hitCount;
            int weightedHits;
            if (this.mode == 2) {
                weightedHits = hits * 4;
            }
            else if (this.mode == 1) {
                weightedHits = hits * 6;
            }
            else if (this.mode == 3) {
                weightedHits = hits * 2;
            }
            else {
                weightedHits = hits * 4;
            }
            final int total = weightedHits + misses;
            // With no data the ratio of 50 gives type 2, except in mode 3, where it is not above
            // 50 and falls to type 1.
            final int ratio = (total == 0) ? 50 : (weightedHits * 100 / total);
            int highLimit;
            int midLimit;
            if (this.mode == 2) {
                highLimit = 70;
                midLimit = 40;
            }
            else if (this.mode == 1) {
                highLimit = 60;
                midLimit = 30;
            }
            else if (this.mode == 3) {
                highLimit = 80;
                midLimit = 50;
            }
            else {
                highLimit = 70;
                midLimit = 40;
            }
            // in OEM mode only the lowest grade is given unless grading is unlocked
            if (!AppConfig.oemMode || AppConfig.gradingUnlocked || AppConfig.gradingUnlockedExtra || AppConfig.gradingOverride) {
                if (ratio > highLimit) {
                    noteEvent.type = 3;
                    continue;
                }
                if (ratio > midLimit) {
                    noteEvent.type = 2;
                    continue;
                }
            }
            // A nonzero type keeps the block out of activeBlocks in later gatherBlocks calls, so
            // it is not graded again unless its type returns to 0.
            noteEvent.type = 1;
        }
    }

    /**
     * Grades from recentNotes instead of the cache: if any recent note equals an expected note,
     * every candidate gains counts, 4 in mode 1 or 3 otherwise; if none does, every candidate
     * gains misses, 2 in mode 3 or 1 otherwise. The whole cache is cleared afterwards.
     */
    protected void assignModes(final float time, final int bar, final PlaybackEngine playbackEngine) {
        synchronized (this.lock) {
            this.activeBlocks.clear();
            this.candidateBlocks.clear();
            this.displayBlocks.clear();
            this.gatherBlocks(time, bar, playbackEngine);
            boolean found = false;
            for (final int expected : PlayState.getExpectedNotes()) {
                for (final int recent : this.recentNotes) {
                    if (recent == expected) {
                        found = true;
                    }
                }
            }
            if (!found) {
                for (final NoteEvent noteEvent : this.candidateBlocks) {
                    if (this.mode == 3) {
                        noteEvent.addHitCount(2);
                    }
                    else {
                        noteEvent.addHitCount(1);
                    }
                }
            }
            else {
                for (final NoteEvent noteEvent : this.candidateBlocks) {
                    if (this.mode == 1) {
                        noteEvent.addCount(4);
                    }
                    else {
                        noteEvent.addCount(3);
                    }
                }
            }
            this.cache.clear();
            this.classifyBlocks();
        }
    }

    public void setChannel(final int channel) {
        this.channel = channel;
    }

    public abstract void reset();

    protected void gatherBlocks(final float time, final int bar, final PlaybackEngine playbackEngine) {
        // Window sizes in tempo/16 steps: lead-in 16, or 32 when extended, and margin 16 in mode 1
        // or 8 by default; mode 3 uses lead-in 8 and margin 4, and violin doubles the lead-in.
        int leadIn = AppConfig.extendedLeadIn ? 32 : 16;
        int margin;
        if (this.mode == 1) {
            margin = 16;
        }
        else if (this.mode == 3) {
            leadIn = 8;
            margin = 4;
        }
        else {
            margin = 8;
        }
        final int window = AppConfig.violinEnabled ? (leadIn << 1) : leadIn;
        // The three lists are not cleared here, so blocks from every track accumulate; callers
        // clear them first.
        for (final LineLayout lineLayout : playbackEngine.getTracks()) {
            final Vector<Integer> activeOrder = lineLayout.activeOrder();
            final PageCache item = lineLayout.getItem(activeOrder.elementAt(bar));
            this.currentBlocks.clear();
            Vector<NoteEvent> notes = item.getGroup(bar);
            // A missing group is created once through addGroup; a track still without one is
            // skipped.
            if (notes == null) {
                item.addGroup(bar);
                notes = item.getGroup(bar);
                if (notes == null) {
                    continue;
                }
            }
            // Static value; with several tracks the last one processed sets it.
            PlayState.scale = item.getCounter() / (double) item.getBeats();
            this.currentBlocks.addAll(notes);
            if (bar > 0) {
                final PageCache previousItem = lineLayout.getItem(activeOrder.elementAt(bar - 1));
                final Vector<NoteEvent> previousNotes = previousItem.getGroup(bar - 1);
                if (previousNotes != null) {
                    // notes still sounding at the end of the previous bar, shifted to this bar
                    final int barLength = 64 / previousItem.getBeats() * previousItem.getCounter();
                    final Iterator<NoteEvent> iterator = previousNotes.iterator();
                    while (iterator.hasNext()) {
                        final NoteEvent noteEvent = iterator.next();
                        if (noteEvent.start + noteEvent.length > barLength - margin) {
                            noteEvent.baseOffset = -barLength;
                            this.currentBlocks.addElement(noteEvent);
                        }
                    }
                }
            }
            for (final NoteEvent noteEvent : this.currentBlocks) {
                if (this.channel != 2 || noteEvent.state != 0) {
                    if (this.channel == 1 && noteEvent.state == 1) {
                        continue;
                    }
                    final int note = noteEvent.targetPitch;
                    final int start = noteEvent.getStart();
                    final int end = start + noteEvent.length;
                    // Example with margin 8, lead-in 16 and no violin: a block at 32 of length 8
                    // is a candidate for time 8 up to below 48, sounding from 32 up to below 40,
                    // and active, while still type 0, from 36; with violin that point is three
                    // quarters in, 38.
                    if (note >= 0 && time >= start - margin - window && time < end + margin) {
                        this.candidateBlocks.add(noteEvent);
                        if (time >= start && time < end) {
                            this.displayBlocks.addElement(noteEvent);
                        }
                        if (AppConfig.violinEnabled) {
                            final int blockStart = noteEvent.getStart();
                            final int length = noteEvent.length;
                            if (time < blockStart + length * 3 / 4 || noteEvent.type != 0) {
                                continue;
                            }
                            this.activeBlocks.addElement(noteEvent);
                        }
                        else {
                            if (time < noteEvent.getStart() + (noteEvent.length >> 1) || noteEvent.type != 0) {
                                continue;
                            }
                            this.activeBlocks.addElement(noteEvent);
                        }
                    }
                }
            }
        }
    }

    public void chooseMode(final int mode) {
        int selected = mode;
        // OEM mode ignores the argument and picks mode 2 or 1.
        if (AppConfig.oemMode) {
            selected = (AppConfig.oemSecondMode ? 2 : 1);
        }
        this.mode = selected;
    }

    public abstract void onBegin();

    public abstract void onEnd();

    public void markTime() {
        // Static, so the last call on any analyzer sets it for all.
        PitchAnalyzer.lastTimeMillis = System.currentTimeMillis();
    }

    static {
        // noteFrequencies holds one ascending frequency per index 0 to 87, each inside the same
        // index's band in noteRanges.
        PitchAnalyzer.noteFrequencies = new float[]{ 27.5f, 29.1f, 30.9f, 32.7f, 34.6f, 36.7f, 38.9f, 41.2f, 43.7f, 46.2f, 49.0f, 51.9f, 55.0f, 58.3f, 61.7f, 65.4f, 69.3f, 73.4f, 77.8f, 82.4f, 87.3f, 92.5f, 98.0f, 103.8f, 110.0f, 116.5f, 123.5f, 130.8f, 138.6f, 146.8f, 155.6f, 164.8f, 174.6f, 185.0f, 196.0f, 207.7f, 220.0f, 233.1f, 246.9f, 261.6f, 277.2f, 293.7f, 311.1f, 329.6f, 349.2f, 370.0f, 392.0f, 415.3f, 440.0f, 466.2f, 493.9f, 523.3f, 554.4f, 587.3f, 622.3f, 659.3f, 698.5f, 740.0f, 784.0f, 830.6f, 880.0f, 932.3f, 987.8f, 1047.0f, 1109.0f, 1175.0f, 1245.0f, 1319.0f, 1397.0f, 1480.0f, 1568.0f, 1661.0f, 1760.0f, 1865.0f, 1976.0f, 2093.0f, 2217.0f, 2349.0f, 2489.0f, 2637.0f, 2794.0f, 2960.0f, 3136.0f, 3322.0f, 3520.0f, 3729.0f, 3951.0f, 4186.0f };
        PitchAnalyzer.noteRanges = new double[][] { { 27.0, 28.0 }, { 28.1, 30.2 }, { 30.3, 31.7 }, { 31.8, 33.7 }, { 33.8, 35.7 }, { 35.8, 38.1 }, { 38.2, 40.1 }, { 40.2, 42.7 }, { 42.8, 44.8 }, { 44.9, 47.5 }, { 47.6, 50.4 }, { 50.5, 53.3 }, { 53.4, 56.6 }, { 56.7, 59.8 }, { 59.9, 63.9 }, { 64.0, 67.6 }, { 67.7, 71.7 }, { 71.8, 75.7 }, { 75.8, 80.0 }, { 80.1, 84.7 }, { 84.8, 89.5 }, { 89.6, 95.3 }, { 95.4, 101.8 }, { 101.9, 106.5 }, { 106.6, 113.0, 2.0 }, { 113.3, 119.8 }, { 119.9, 127.1 }, { 127.2, 134.8 }, { 134.9, 142.6 }, { 142.7, 150.8 }, { 150.9, 160.6 }, { 160.7, 169.8 }, { 169.9, 180.6 }, { 180.7, 190.0 }, { 190.1, 201.0 }, { 201.1, 213.7 }, { 213.8, 226.0 }, { 226.1, 240.1 }, { 240.2, 252.9 }, { 253.0, 270.6 }, { 270.7, 285.2 }, { 285.3, 302.7 }, { 302.8, 319.1 }, { 319.2, 340.6 }, { 340.7, 358.2 }, { 358.3, 382.0 }, { 382.1, 405.0 }, { 405.2, 428.1 }, { 428.2, 453.0 }, { 453.1, 479.2 }, { 479.3, 505.9 }, { 506.0, 538.3 }, { 538.4, 570.4 }, { 570.5, 603.3 }, { 603.4, 637.3 }, { 637.4, 684.3 }, { 684.4, 723.5 }, { 723.6, 752.0 }, { 752.1, 815.0 }, { 815.1, 850.6 }, { 850.7, 905.0 }, { 905.1, 955.3 }, { 955.4, 1015.8 }, { 1015.9, 1078.0 }, { 1079.0, 1139.0 }, { 1140.0, 1204.0 }, { 1205.0, 1285.0 }, { 1286.0, 1354.0 }, { 1355.0, 1435.0 }, { 1436.0, 1520.0 }, { 1521.0, 1605.0 }, { 1606.0, 1710.0 }, { 1711.0, 1805.0 }, { 1806.0, 1920.0 }, { 1921.0, 2008.0 }, { 2009.0, 2140.0 }, { 2141.0, 2270.0 }, { 2271.0, 2410.0 }, { 2411.0, 2569.0 }, { 2570.0, 2680.0 }, { 2681.0, 2870.0 }, { 2871.0, 3050.0 }, { 3051.0, 3226.0 }, { 3227.0, 3412.0 }, { 3413.0, 3670.0 }, { 3671.0, 3849.0 }, { 3850.0, 4050.0 }, { 4051.0, 4340.0 } };
        noteWidths = new int[] { 16, 4, 16, 20, 12, 18, 16, 13, 14, 18, 17, 16, 12, 15, 12, 20, 16, 16, 13, 8, 7, 9, 8, 14, 10, 10, 12, 15, 14, 14, 13, 12, 12, 12, 13, 8, 8, 14, 15, 16, 18, 4, 14, 10, 9, 7, 4, 7, 4, 4, 4, 6, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2 };
        PitchAnalyzer.tuningScale = 1.0;
    }
}
