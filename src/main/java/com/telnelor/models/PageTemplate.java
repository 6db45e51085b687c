package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a page template from group_pages.php (path "templates"). The HTML holds
 * placeholders such as {title} or {faq_items} that PageEditorActivity fills in, and the category
 * names the page type the template is meant for (about, faq, rules, resources).
 */
public class PageTemplate {

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("category")
    private String category;

    @SerializedName("html_template")
    private String htmlTemplate;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * May be null; the editor then keeps its current page type.
     */
    public String getCategory() {
        return category;
    }

    /**
     * The template HTML, or an empty string when the server sent none, so placeholder
     * replacement can always run on it.
     */
    public String getHtmlTemplate() {
        return htmlTemplate != null ? htmlTemplate : "";
    }
}
