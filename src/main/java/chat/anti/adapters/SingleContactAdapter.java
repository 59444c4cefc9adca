/*
 * Shows contacts, section headers, buttons and friend requests in a list row layout, with the
 * visible rows taken from a ContactFilter rather than the ArrayAdapter's own list. getCount and
 * getView both read the filter's current list, so a filtering pass changes what appears once
 * publishResults notifies the adapter. getView reuses rows through a ViewHolder, resets every
 * child view, then picks a binding by the entry's type string. Contact rows get avatar, score and
 * blessing. Incoming friend requests also get an accept button that calls FriendsHelper.
 */
package chat.anti.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.activities.MainSliderActivity;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.helpers.FriendsHelper;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.Contact;
import chat.anti.views.RoundedImageView;

import com.antiland.R;

import java.util.List;

public class SingleContactAdapter extends ArrayAdapter<Contact> implements Filterable {
	
	protected Activity activity;
	protected List     contacts;
	protected List     visibleContacts;
	private   ContactFilter filter; 
	
	/**
	 * contacts and visibleContacts refer to the same list, so until the first filtering pass the
	 * filter returns the full list with no headers.
	 */
	public SingleContactAdapter(Activity context, List contacts) {
		super(context, R.layout.single_contact_picker_layout, contacts);
		activity = context;
		this.contacts = contacts;
		visibleContacts = contacts;
		filter = new ContactFilter(contacts, visibleContacts, this, context);
	}
	
	/**
	 * The score picks the colour of the stats line: below 100 red, 100 to 999 golden, 1000 to 9999
	 * light green, 10000 and up purple. For score 250, the under-10000 and under-1000 checks both
	 * apply in order, and golden, being last, wins.
	 */
	private void bindContactView(final Contact contact, final ViewHolder holder) {
		holder.nameView.setText(contact.getName());
		holder.usernameView.setVisibility(View.VISIBLE);
		holder.usernameView.setText(contact.getUsername());
		String gender = "\uD83D\uDEB9"; //male
		if (contact.isFemale()) gender = "\uD83D\uDEBA"; //female
		int score = contact.getScore();
		int level = contact.getAge();
		int onlineColor = 0;
		if (score >= 10000) {
			onlineColor = activity.getResources().getColor(R.color.purple);
		}
		if (score < 10000) {
			onlineColor = activity.getResources().getColor(R.color.light_green);
		}
		if (score < 1000) {
			onlineColor = activity.getResources().getColor(R.color.golden);
		}
		if (score < 100) {
			onlineColor = activity.getResources().getColor(R.color.red);
		}
		
		// The stats line is the score, the gender symbol and the age value, parsed as HTML; its
		// colour comes from setTextColor, not from markup.
		final String formattedScore = "\u20AD" + score + " /" + gender + "/ " + level + "</font>";
		
		holder.numberView.setText(Html.fromHtml(formattedScore));
		holder.numberView.setTextColor(onlineColor);
		holder.avatarView.setVisibility(View.VISIBLE);
		final int accessory = contact.getAvatar();
		final boolean blessed = contact.isBlessed();
		holder.blessingView.setVisibility(View.GONE);
		if (blessed) {
			holder.blessingView.setVisibility(View.VISIBLE);
		}
		// The avatar bitmap is built by the shared helper from the avatar id and the contact's
		// accessory list.
		List list = contact.getAccessories();
		final Bitmap bitmap = AccessoryUtilsKt.getAvatarLegacy(accessory, list, activity,
		                                                             .3f, 1, null);
		holder.avatarView.setImageBitmap(bitmap);
	}
	
	public void enableExtras() {
		filter.enableExtras();
	}
	
	/**
	 * Counts the filter's list, which can include header and extra rows, not the list given to the
	 * constructor.
	 */
	@Override
	public int getCount() {
		return filter.getFilteredContacts().size();
	}
	
	@Override
	public Filter getFilter() {
		// Recreates the filter only when it is missing; the constructor already sets it, so the
		// same instance and its one-shot flags are normally kept.
		if (filter == null) {
			filter = new ContactFilter(contacts, visibleContacts, this, activity);
		}
		return filter;
	}
	
	private void bindFriendRequestButtons(final Activity activity, final Contact contact,
	                                      ViewHolder holder) {
		holder.friendRequestButtons.setVisibility(View.VISIBLE);
		holder.acceptButton.setVisibility(View.VISIBLE);
		// Accepting calls the server. On success, the friend is stored in the local database and,
		// when the host is MainSliderActivity, its friends list is refreshed.
		holder.acceptButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FriendsHelper.acceptFriend(activity, contact.getUserId(),
						                           new CustomCallback() {
							                           @Override
							                           public void onSuccess(Object contacts) {
								                           super.onSuccess(contacts);
								                           FriendsHelper.cacheFriend(contact.getUserId(), activity);
								                           if (activity instanceof MainSliderActivity) {
									                           ((MainSliderActivity) activity).refreshFriends();
								                           }
							                           }
						                           });
					}
				});
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		// A new row looks up its child views once and keeps them in its tag; a recycled row reuses
		// that holder.
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			rowView = inflater.inflate(R.layout.single_contact_picker_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.nameView = rowView.findViewById(R.id.contactNameSingle);
			viewHolder.numberView = rowView.findViewById(R.id.contactNumberSingle);
			viewHolder.usernameView = rowView.findViewById(R.id.username);
			viewHolder.rootLayout = rowView.findViewById(R.id.single_picker_root);
			viewHolder.avatarView = rowView.findViewById(R.id.avatar);
			viewHolder.blessingView = rowView.findViewById(R.id.blessing);
			viewHolder.spinner = rowView.findViewById(R.id.spinner);
			viewHolder.friendRequestButtons = rowView.findViewById(R.id.friend_request_buttons);
			viewHolder.acceptButton = rowView.findViewById(R.id.accept);
			viewHolder.hideButton = rowView.findViewById(R.id.hide);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}
		final Contact contact = (Contact) filter.getFilteredContacts().get(position);
		String type = contact.getType();
		// Every row is reset to default colours and visibility before binding, because a recycled
		// row may still carry the settings of a different entry type.
		viewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.white));
		viewHolder.numberView.setTextColor(activity.getResources().getColor(R.color.gray));
		viewHolder.rootLayout.setBackgroundColor(activity.getResources().getColor(R.color.background));
		viewHolder.nameView.setVisibility(View.VISIBLE);
		viewHolder.numberView.setVisibility(View.VISIBLE);
		viewHolder.avatarView.setVisibility(View.GONE);
		viewHolder.blessingView.setVisibility(View.GONE);
		viewHolder.usernameView.setVisibility(View.GONE);
		viewHolder.spinner.setVisibility(View.GONE);
		viewHolder.friendRequestButtons.setVisibility(View.GONE);
		// Type strings not listed here get only the reset colours and visibility; their text is
		// left unchanged.
		switch (type) {
			case "GLOBAL_CONTACT":
			case "ANTICHAT_CONTACT":
				bindContactView(contact, viewHolder);
				break;
			case "AC_INC_FRIEND_REQ":
				bindContactView(contact, viewHolder);
				bindFriendRequestButtons(activity,contact,viewHolder);
				break;
			case "NORMAL_CONTACT":
				viewHolder.nameView.setText(contact.getName());
				viewHolder.numberView.setText(contact.getSubtitle());
				break;
			case "BUTTON_GROUP":
			case "BUTTON_RANDOM":
			case "BUTTON_FRIEND_REQUESTS":
			case "CONTACT_SYNCH":
			case "AC_INFO":
			case "no_results":
				viewHolder.nameView.setText(contact.getName());
				viewHolder.numberView.setText(contact.getSubtitle());
				viewHolder.numberView.setTextColor(activity.getResources()
				                                           .getColor(R.color.gray));
				break;
			// Header rows switch to black text on a white background and hide the subtitle.
			case "AC_FRIEND_SEPARATOR":
			case "AC_SEPARATOR":
			case "NORM_SEPARATOR":
			case "GLOBAL_SEPARATOR":
			case "AC_INC_FRIEND_REQ_SEPARATOR":
				viewHolder.nameView.setText(contact.getName());
				viewHolder.numberView.setVisibility(View.GONE);
				viewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.black));
				viewHolder.rootLayout.setBackgroundColor(activity.getResources()
				                                                 .getColor(R.color.white));
				break;
			// The search row additionally shows the progress spinner.
			case "search_button":
				viewHolder.spinner.setVisibility(View.VISIBLE);
				viewHolder.nameView.setText(contact.getName());
				viewHolder.numberView.setText(contact.getSubtitle());
				viewHolder.numberView.setTextColor(activity.getResources().getColor(R.color.gray));
				break;
		}
		
		return rowView;
	}
	
	/**
	 * Caches a row's child views so getView avoids repeated findViewById lookups on recycled rows.
	 */
	public static class ViewHolder {
		TextView          nameView;
		TextView          numberView;
		TextView          usernameView;
		RelativeLayout    rootLayout;
		ImageView         avatarView;
		RoundedImageView  blessingView;
		ProgressBar       spinner;
		LinearLayout      friendRequestButtons;
		Button            acceptButton;
		Button            hideButton;
	}
}
