// Stand-in for the server API.
package org.bukkit.inventory.meta;

import java.util.List;

public class BookMeta {
    private String title;
    private List<String> pages;

    public BookMeta(String title, List<String> pages) {
        this.title = title;
        this.pages = pages;
    }

    /**
     * Throws on a null title; Bukkit checks for null.
     */
    public boolean hasTitle() { return !title.isEmpty(); }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public List<String> getPages() { return pages; }

    public void setPages(List<String> pages) { this.pages = pages; }
}
