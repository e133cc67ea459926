/*
 * Holds the fish collection, the tank style and a saved wall-clock time, and turns real elapsed
 * time into vitality loss and ageing for each fish. update runs once per frame: it moves every
 * fish, removes dead ones, and calls ageFish once every 21 calls. ageFish compares the clock
 * fields with the current time and resets them only after applying a decrement. saveState and
 * loadState write and read the same order: seven clock ints, the fish count, per-fish records,
 * then the style id. Adding or removing a fish triggers GameProgress.save.
 */
package app.aquarium;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

public class Aquarium extends Widget {

	/**
	 * Clock fields hold the last time ageing was applied; year 0 means the clock has never been
	 * read.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int second;
	private int millis;
	private BubbleLevel tankStyle;
	private Vector<PetFish> fishes;

	private void removeFish(PetFish fish) {

		fishes.removeElement(fish);
		FishSoundManager.unloadFishSound(fish.getOwnerId());
		GameProgress.save();
	}

	private void readClock() {

		Calendar cal = Calendar.getInstance();
		// Calendar field constants: 1 YEAR, 2 MONTH, 5 DAY_OF_MONTH, 11 HOUR_OF_DAY, 12 MINUTE, 13
		// SECOND, 14 MILLISECOND.
		year = cal.get(1);
		month = cal.get(2);
		day = cal.get(5);
		hour = cal.get(11);
		minute = cal.get(12);
		second = cal.get(13);
		millis = cal.get(14);
	}

	public void setStyle(BubbleLevel style) {

		// The outgoing style is released before the new one replaces it, and the new one is sized
		// to the full screen.
		tankStyle.release();
		tankStyle = style;
		style.setSize(GameLoop.screenWidth, GameLoop.screenHeight);
	}

	public void addFish(PetFish fish) {

		fishes.addElement(fish);

		// Counted after the add, so the fifth fish of the same species index grants the award, and
		// every later one calls addAward again.
		if (countOfType(fish) >= 5)
			GameProgress.addAward(fish);
		GameProgress.save();
	}

	public void loadState(DataInputStream in) {

		try {

			year = in.readInt();
			month = in.readInt();
			day = in.readInt();
			hour = in.readInt();
			minute = in.readInt();
			second = in.readInt();
			millis = in.readInt();
			// Fish count, followed by that many records whose width depends on
			// GameProgress.saveVersion; the reads must stay in step with the writes in saveState.
			int len = in.readInt();

			while (len-- > 0) {

				int idx = in.readInt();
				fishes.addElement(PetFish.spawnFromSpecies(idx));
				PetFish fish = fishes.lastElement();
				fish.setVitality(in.readInt());
				System.out.println("aquarium version "
						+ GameProgress.saveVersion);

				if (GameProgress.saveVersion == GameProgress.stageLimit1) {

					fish.setAge(in.readInt());
				}

				if (GameProgress.saveVersion >= GameProgress.stageLimit2) {

					fish.setAge(in.readLong());
				}

				if (GameProgress.saveVersion >= GameProgress.stageLimit3) {

					fish.setOwnerId(in.readInt());
				}
			}

			int idx = in.readInt();
			// The stored id is one greater than its array position, so an id of 1 selects
			// LEVELS[0].
			setStyle(BubbleLevel.LEVELS[idx - 1]);
		} catch (IOException ex) {

			ex.printStackTrace();
		}
	}

	public void saveState(DataOutputStream out) {

		// Guarantees a real timestamp is saved even if ageFish has never reset the clock.
		if (year == 0)
			readClock();

		try {

			out.writeInt(year);
			out.writeInt(month);
			out.writeInt(day);
			out.writeInt(hour);
			out.writeInt(minute);
			out.writeInt(second);
			out.writeInt(millis);
			out.writeInt(fishes.size());

			for (Iterator i = fishes.iterator(); i.hasNext();) {

				PetFish f = (PetFish) i.next();
				out.writeInt(f.getIndex());
				out.writeInt(f.getVitality());

				if (GameProgress.stageLimit4 >= GameProgress.stageLimit2)
					out.writeLong(f.getAge());

				if (GameProgress.stageLimit4 >= GameProgress.stageLimit3)
					out.writeInt(f.getOwnerId());
			}

			out.writeInt(tankStyle.getLevelId());
		} catch (IOException ex) {

			ex.printStackTrace();
		}
	}

	public int countOfType(PetFish fish) {

		int count = 0;

		for (Iterator i = fishes.iterator(); i.hasNext();) {
			if (((PetFish) i.next()).getIndex() == fish.getIndex())

				count++;
		}

		return count;
	}

	@Override
	public void draw() {

		tankStyle.draw();

		for (Iterator i = fishes.iterator(); i.hasNext(); ((PetFish) i.next())
				.draw())
			;
	}

	public void feedSpecies(int species, int amount) {

		for (Iterator it = fishes.iterator(); it.hasNext();) {

			PetFish fish = (PetFish) it.next();

			// Matches on getGrade, not on the species index that countOfType uses.
			if (fish.getGrade() == species) {

				fish.setVitality(fish.getVitality() + amount);
				fish.frighten();
			}
		}

	}

	public int countKind(int kind) {

		int count = 0;

		for (Iterator i = fishes.iterator(); i.hasNext();) {
			if (((PetFish) i.next()).getGrade() == kind)

				count++;
		}

		return count;
	}

	/**
	 * Minutes are counted from the stored year through minute; seconds and milliseconds keep their
	 * current values, so they cancel out. The gap is capped at 360 minutes and divided by an
	 * interval of 30 (multiplier 0), 8 (multiplier 2) or 15 (otherwise). For example, 100 minutes
	 * at multiplier 1 gives 100 / 15 = 6 vitality lost, and 100 minutes are added to the age.
	 */
	public void ageFish() {

		Calendar now = Calendar.getInstance();
		long nowTime = now.getTimeInMillis();
		now.set(1, year);
		now.set(2, month);
		now.set(5, day);
		now.set(11, hour);
		now.set(12, minute);
		long prevTime = now.getTimeInMillis();
		nowTime = nowTime / 1000L / 60L;
		prevTime = prevTime / 1000L / 60L;
		// Math.abs makes a clock that moved backwards count as elapsed time too.
		long hp_inc = Math.abs(nowTime - prevTime);

		if (hp_inc > 360L)
			hp_inc = 360L;
		long interval = 15L;

		switch (GameProgress.multiplier) {
		case 0:
			interval = 30L;
			break;

		case 2:
			interval = 8L;
			break;
		}

		int hp_dec = (int) (hp_inc / interval);

		// The clock is reset only here, so gaps shorter than one interval keep accumulating across
		// calls; any remainder past the last whole interval is dropped on reset.
		if (hp_dec > 0) {

			System.out.println("hp " + hp_dec);

			for (Iterator i = fishes.iterator(); i.hasNext();) {

				PetFish fish = (PetFish) i.next();
				fish.reduceVitality(hp_dec);
				fish.addAge(hp_inc);
			}

			readClock();
			GameProgress.save();
		}
	}

	/**
	 * Returns the smallest positive owner id not held by any fish; with ids {1, 2, 4} it returns
	 * 3.
	 */
	public int nextFreeId() {

		int taken = 1;
		int ans = 0;

		ID:
		while (taken != 0) {

			ans++;
			for (Iterator it = fishes.iterator(); it.hasNext();) {
				if (((PetFish) it.next()).getOwnerId() == ans) {

					taken = 1;
					continue ID;
				}
			}

			taken = 0;
		}
		return ans;
	}

	public Vector<PetFish> getFishes() {

		return fishes;
	}

	public BubbleLevel getStyle() {

		return tankStyle;
	}

	public int getFishCount() {

		return fishes.size();
	}

	public boolean isFull() {

		// Capacity is the current style's getInterval value.
		return fishes.size() >= tankStyle.getInterval();
	}

	public void update() {

		// Pre-increment from 0 reaches 21 on the 21st call, so ageFish runs once every 21 updates.
		if (++tickCount > 20) {

			tickCount = 0;
			ageFish();
		}

		for (Iterator i = fishes.iterator(); i.hasNext();) {

			PetFish fish = (PetFish) i.next();
			fish.move();
		}

		// Walks backwards so that removing a dead fish does not shift the elements still to be
		// checked.
		for (int i = fishes.size() - 1; i >= 0; i--) {

			PetFish fish = fishes.elementAt(i);

			if (fish.isDead())
				removeFish(fish);
		}

	}

	private int tickCount;

	public Aquarium() {

		tickCount = 0;
		tankStyle = BubbleLevel.LEVELS[0];
		fishes = new Vector<PetFish>();
	}
}
