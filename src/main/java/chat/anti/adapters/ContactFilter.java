/*
 * Filters a contact list by a typed query for SingleContactAdapter and rebuilds the result with
 * section header rows. performFiltering matches contacts and passes them through
 * buildFilteredList. publishResults then stores the result as the visible list and tells the
 * adapter to redraw. The adapter reads that list through getFilteredContacts for both its count
 * and its rows. Flags set by enableExtras add trailing rows to the next filtered result only.
 */
package chat.anti.adapters;

import android.content.Context;
import android.widget.Filter;

import chat.anti.objects.Contact;

import java.util.ArrayList;
import java.util.List;

class ContactFilter extends Filter {
	
	/**
	 * Full unfiltered list, returned as-is for an empty query; it is the same list object the
	 * adapter passes in.
	 */
	private final List allContacts;
	/**
	 * Current visible list; starts as the list given to the constructor and is replaced on each
	 * publishResults.
	 */
	private List          filteredContacts;
	private final SingleContactAdapter adapter;
	private       Context context;
	/**
	 * One-shot flags: set by enableExtras, read by the next buildFilteredList and then cleared
	 * there.
	 */
	private          boolean includeSearch;
	private          boolean includeNoResults;
	
	public ContactFilter(
		List contacts,
		List filteredContacts,
		SingleContactAdapter adapter,
		Context context
	) {
		this.allContacts = contacts;
		this.filteredContacts = filteredContacts;
		this.adapter = adapter;
		this.context = context;
	}
	
	// Puts a separator before the first contact of each type; other entry types are dropped
	private List buildFilteredList(List contacts) {
		final List contactsListCopy = new ArrayList();
		contactsListCopy.addAll(contacts);
		final List filteredListWithSeparators = new ArrayList();
		boolean normalHeaderAdded = false;
		boolean acHeaderAdded = false;
		boolean globalHeaderAdded = false;
		
		// Input order is kept and a header is inserted at a type's first occurrence, so [normal A,
		// global B, normal C] becomes [normal header, A, global header, B, C].
		for (Contact contact : (List<Contact>) contactsListCopy) {
			final String type = contact.getType();
			switch (type) {
				case "NORMAL_CONTACT":
					if (!normalHeaderAdded) {
						filteredListWithSeparators.add(Contact.createNormalContact(context));
						normalHeaderAdded = true;
					}
					break;
				case "ANTICHAT_CONTACT":
					if (!acHeaderAdded) {
						filteredListWithSeparators.add(Contact.createAntichatContact(context));
						acHeaderAdded = true;
					}
					break;
				case "GLOBAL_CONTACT":
					if (!globalHeaderAdded) {
						filteredListWithSeparators.add(Contact.createGlobalContact(context));
						globalHeaderAdded = true;
					}
					break;
				default:
					continue;
			}
			
			filteredListWithSeparators.add(contact);
		}
		
		// When no global contact matched, the global header is still added, followed by the
		// optional search and no-results rows, so these rows sit in an otherwise empty global
		// section.
		if (!globalHeaderAdded) {
			filteredListWithSeparators.add(Contact.createGlobalContact(context));
			if (includeSearch) {
				filteredListWithSeparators.add(Contact.createSearchButton(context));
			}
			if (includeNoResults) {
				filteredListWithSeparators.add(Contact.createNoResults(context));
			}
		}
		
		includeNoResults = false;
		includeSearch = false;
		
		return filteredListWithSeparators;
		
	}
	
	public List getFilteredContacts() {
		return filteredContacts;
	}
	
	public void enableExtras() {
		includeNoResults = true;
		includeSearch = false;
	}
	
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();
		
		// An empty or null query shows the full list without any header rows.
		if (constraint == null || constraint.length() == 0) {
			results.values = allContacts;
			results.count = allContacts.size();
		} else {
			List filteredList = new ArrayList();
			
			// Case-insensitive substring match: global contacts are matched on username, every
			// other type on display name.
			for (Contact contact : (List<Contact>) allContacts) {
				if (contact.getType().equals("GLOBAL_CONTACT")) {
					if (contact.getUsername()
						   .toUpperCase()
						   .contains(constraint.toString().toUpperCase())) {
						filteredList.add(contact);
					}
				} else {
					if (contact.getName()
						   .toUpperCase()
						   .contains(constraint.toString().toUpperCase())) {
						filteredList.add(contact);
					}
				}
			}
			
			filteredList = buildFilteredList(filteredList);
			
			results.values = filteredList;
			results.count = filteredList.size();
		}
		return results;
	}
	
	/**
	 * Android calls this on the UI thread after performFiltering has finished on a worker thread.
	 */
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		filteredContacts = (List) results.values;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
}
