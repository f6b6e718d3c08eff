/*
 * Help topics for the list manager, stored as alternating topic and text entries in the same
 * layout as ArchiveTexts, so they can be registered two at a time. The navigator offers a text
 * only when a screen shows a label or help key equal to its topic, so a topic here and the label
 * it explains must stay identical strings.
 */
package unnamed;

public interface ListManagerTexts {

    Object[] listTexts = {
        "ListManager", "Create and manage lists or sets of items. Manage single or multiple lists. Create, view, edit and delete individual or all records.\n",
		"New list", "Create a new set of records (a list). ",
        "Open list", "Manage a set of records (a list).",
        "Delete list", "Delete a whole set of records (a list).",
        "New", "Create a new record",
		"Edit", "Show or edit all fields in a record",
        "Delete", "Delete a record",
        "Delete ALL", "Delete all records in a list",
        "Sort order", "Change the field used to order records on the screen. Select the same field twice to reverse sort order",
        "Reset to defaults", "Reset all configuration to the initially installed settings.",
		"Archive", "Save lists to one or more archive sets or restore from an earlier backup",
        "Backup", "Save one or more lists to the selected archive set",
        "Restore", "Restore one or more lists from the selected archive set",
        "Export", "Exports whole list to file. You will be asked to set the directory in which to save the list",
        "Import", "Imports whole list from file, replacing current contents. " +
            "You will be asked to select the file to import which must match the list name. " +
            "The file should have the same number of columns as the list."
    };
}
