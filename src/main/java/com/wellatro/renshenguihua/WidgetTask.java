package com.wellatro.renshenguihua;

/** One row of the widget's today_tasks list: a task, or the "more" entry when isMore is set. */
public final class WidgetTask {

    public final long id;
    public final String title;
    /**
     * 1 marks a done task, drawn after the 已完成 divider with the ✕; 0 is pending.
     */
    public final int status;
    public final String category;
    public final boolean overdue;
    public final boolean hasImage;
    public final boolean isMore;
    /**
     * Read only when isMore is set; the widget's count adds the first more entry's moreCount to
     * the number of task rows.
     */
    public final int moreCount;

    public WidgetTask(long id, String title, int status, String category, boolean overdue,
            boolean hasImage, boolean isMore, int moreCount) {
        this.id = id;
        this.title = title;
        this.status = status;
        this.category = category;
        this.overdue = overdue;
        this.hasImage = hasImage;
        this.isMore = isMore;
        this.moreCount = moreCount;
    }
}
