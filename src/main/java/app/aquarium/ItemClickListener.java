package app.aquarium;

/**
 * The grid argument lets one listener tell several grids apart.
 */
public interface ItemClickListener {
    // 物品点击回调接口
    // @param index 物品索引
    // @param item 点击的物品
    // @param grid 分页网格
    void onItemPicked(int index, Widget item, PagedGrid grid);
}
