/*
 * Displays a grid of widgets one page at a time, with prev/next arrows that wrap around at either
 * end. columns and rows are derived in setWidth and setHeight from the cell size, so setCellWidth
 * and setCellHeight must be called first. pageOffset is the index of the first visible item and
 * stays a multiple of rows * columns. Turning a page releases the image sprites on the page being
 * left. Touches on items are reported to the listener with the item's absolute index.
 */
package app.aquarium;

import gogo.gogomusic.pitch.Box;
import java.util.Vector;

public class PagedGrid extends ImageSprite implements TouchListener {

	private int columns;
	private int rows;
	private int wobble;
	private int pageOffset;
	private int cellWidth;
	private int cellHeight;
	private Vector<Widget> items;
	private ImageSprite prevButton;
	private ImageSprite nextButton;
	private ItemClickListener listener;

	private void disposeVisible(int visible_count) {

		// Expects visible_count to be already clamped to the items that remain from pageOffset.
		for (int i = pageOffset; i < pageOffset + visible_count; i++) {

			Widget item = items.elementAt(i);

			if (item instanceof ImageSprite) {

				ImageSprite spr = (ImageSprite) item;
				spr.release();
			}
		}

	}

	@Override
	public void release() {

		super.release();

		if (items != null) {

			// Only sprites on the current page are released before the list is cleared.
			int visible_count = rows * columns;

			if (visible_count >= items.size() - pageOffset)
				visible_count = items.size() - pageOffset;

			disposeVisible(visible_count);
			items.removeAllElements();
		}

		items = null;
	}

	@Override
	public void setHeight(int height) {

		super.setHeight(height);
		rows = this.height / cellHeight;
	}

	@Override
	public void onTouch(int x, int y) {

		int page_size = rows * columns;
		int visible_count = page_size;

		// Clamps to what remains; for example, 10 items, a page size of 4 and an offset of 8 leave
		// 2 visible.
		if (visible_count >= items.size() - pageOffset)
			visible_count = items.size() - pageOffset;

		// The arrows respond only when items do not all fit on one page.
		if (visible_count < items.size()) {

			if (prevButton != null && prevButton.contains(x, y)) {

				disposeVisible(visible_count);
				pageOffset -= page_size;

				// Wraps to the start of the last page. With 10 items and a page size of 4,
				// page_count is 10 and the offset becomes 8; with 8 items, page_count is 7 and the
				// offset becomes 4.
				if (pageOffset < 0) {

					int page_count = 0;

					if (items.size() % page_size == 0)
						page_count = items.size() - 1;
					else
						page_count = items.size();
					pageOffset = (page_count / page_size) * page_size;
				}

				return;
			}

			if (nextButton != null && nextButton.contains(x, y)) {

				disposeVisible(visible_count);
				pageOffset += page_size;

				if (pageOffset >= items.size())
					pageOffset = 0;
				return;
			}
		}

		for (int i = pageOffset; i < pageOffset + visible_count; i++) {

			if (items == null)
				break;

			Widget item = items.elementAt(i);

			if (item == null || !item.contains(x, y))
				continue;

			if (listener != null)
				listener.onItemPicked(i, item, this);
		}

	}

	public void setListener(ItemClickListener listener) {

		this.listener = listener;
	}

	public void addItem(Widget item) {

		items.addElement(item);
	}

	@Override
	public void setImage(Box image) {

		// The grid's own image is routed to the prev arrow; the next arrow gets its image through
		// setNextImage.
		prevButton.setImage(image);
	}

	@Override
	public void draw() {

		if (items == null)
			return;
		// Spreads the leftover width evenly over the gaps between columns, so this needs at least
		// two columns.
		int xgap = (width - columns * cellWidth) / (columns - 1);
		int ygap = rows != 1 ? (height - rows * cellHeight) / (rows - 1) : 0;
		int visible_count = rows * columns;

		if (visible_count >= items.size() - pageOffset)
			visible_count = items.size() - pageOffset;

		for (int i = pageOffset; i < pageOffset + visible_count; i++) {

			if (items == null)
				return;

			Widget item = items.elementAt(i);

			if (item == null)
				return;
			// The absolute index works here because pageOffset is a multiple of columns.
			int c = i % columns;
			int r = (i - pageOffset) / columns;
			item.setX(x + c * (cellWidth + xgap));
			item.setY(y + r * (cellHeight + ygap));
			item.draw();
		}

		if (items != null && visible_count < items.size()) {

			// wobble cycles from 0 to 7, so (wobble / 4) * 2 toggles between 0 and 2 every four
			// frames, nudging both arrows outwards.
			wobble = (++wobble) % 8;
			// The arrows are centred on the grid's left and right edges and vertically centred.
			prevButton.setX((x - (prevButton.getWidth() >> 1)) - (wobble / 4)
					* 2);
			prevButton.setY(y + ((height - prevButton.getHeight()) >> 1));
			nextButton
					.setX(((x + width) - (nextButton.getWidth() >> 1))
							+ (wobble / 4) * 2);
			nextButton.setY(prevButton.getY());
			prevButton.draw();
			nextButton.draw();
		}
	}

	public void setNextImage(Box image) {

		nextButton.setImage(image);
	}

	public void setCellHeight(int cellHeight) {

		this.cellHeight = cellHeight;
	}

	public void setCellWidth(int cellWidth) {

		this.cellWidth = cellWidth;
	}

	@Override
	public void setWidth(int width) {

		super.setWidth(width);
		columns = this.width / cellWidth;
	}

	public int currentPage() {

		int page_size = rows * columns;
		// 1-based: an offset of 8 with a page size of 4 gives page 3.
		return (pageOffset / page_size) + 1;
	}

	public int pageCount() {

		int y = rows * columns;
		// Adds one page for a partial remainder; 10 items with a page size of 4 give 2 + 1 = 3
		// pages.
		int x = items.size() % y != 0 ? 1 : 0;
		return (items.size() / (rows * columns)) + x;
	}

	public PagedGrid() {

		wobble = 0;
		pageOffset = 0;
		items = new Vector<Widget>();
		prevButton = new ImageSprite();
		nextButton = new ImageSprite();
		GameLoop.imageLoader.loadSprites(9, this);
	}
}
