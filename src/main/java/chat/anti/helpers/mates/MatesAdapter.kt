/*
 * Shows one list of mate profiles in a RecyclerView. Accept and reject buttons appear only when
 * the list holds awaiting requests. updateMates replaces both the full copy and the shown copy and
 * records the list's state. filterMates then narrows the shown copy using the full one. Accept and
 * reject go through MatesInteractor along with the adapter's callback. Tapping a row opens
 * ProfileView with the mate's id under "userId".
 */
package chat.anti.helpers.mates

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import chat.anti.activities.ProfileView
import chat.anti.helpers.getAvatar
import com.antiland.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MatesAdapter(
  private val activity: Activity,
  private val updateListCallback: () -> Unit
) : RecyclerView.Adapter<MatesAdapter.MatesVH>() {

  /**
   * These are the rows on screen: either all of allMates or a filtered subset of it.
   */
  private val mates = ArrayList<ProfileBasic>()
  /**
   * Unfiltered copy from the last updateMates; filterMates always filters from this.
   */
  private val allMates = ArrayList<ProfileBasic>()
  /**
   * The state applies to every row. It stays NONE until the first updateMates call.
   */
  private var state: MatePublicState = MatePublicState.NONE

  private fun acceptMate(id: String) {
    MatesInteractor.acceptMate(id, updateListCallback)
  }

  private fun rejectMate(id: String) {
    MatesInteractor.rejectMate(id, updateListCallback)
  }

  override fun onBindViewHolder(holder: MatesVH, position: Int) {
    holder.bind(mate = mates[position])
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatesVH {
    return MatesVH(LayoutInflater.from(parent.context).inflate(R.layout.li_mate_item, parent, false))
  }

  inner class MatesVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val nameView: TextView = itemView.findViewById(R.id.contactNameSingle)
    val numberView: TextView = itemView.findViewById(R.id.contactNumberSingle)
    val avatarView: ImageView = itemView.findViewById(R.id.avatar)
    val buttonsLayout: LinearLayout = itemView.findViewById(R.id.mate_request_buttons)
    val rootLayout: RelativeLayout = itemView.findViewById(R.id.mateItemRoot)

    /**
     * Colour by karma band, with upper bounds exclusive. For example, 10000 gives purple, 5000
     * light green, 500 golden, and 100 or any negative value red.
     */
    private fun levelColor(context: Context, karma: Int): Int {
      return when {
        karma >= 10000 -> ContextCompat.getColor(context, R.color.purple)
        karma in 1001 until 10000 -> ContextCompat.getColor(context, R.color.light_green)
        karma in 101 until 1001 -> ContextCompat.getColor(context, R.color.golden)
        else -> ContextCompat.getColor(context, R.color.red)
      }
    }

    fun bind(mate: ProfileBasic) {
      CoroutineScope(Dispatchers.Main).launch {
        val avatar = mate.avatar
        // The subtitle is the karma sign and karma, then one symbol when gender equals "MALE" and
        // another for any other value, then the age.
        val subTitle =
          "₭" + mate.karma + " /" + (if (mate.gender == "MALE") "\uD83D\uDEB9" else "\uD83D\uDC69") + "/ " + mate.age
        val icon = getAvatar(avatar.idx, avatar.accs, itemView.context, 0.3f, 1, null)
        numberView.setTextColor(levelColor(itemView.context, mate.karma))
        nameView.text = mate.displayName
        numberView.text = subTitle
        avatarView.setImageBitmap(icon)
        // Views are recycled, so each AWAITING bind sets the listeners again; a reused row then
        // acts on its current mate's id.
        if (state == MatePublicState.AWAITING) {
          val accept = itemView.findViewById<ImageButton>(R.id.accept)
          val reject = itemView.findViewById<ImageButton>(R.id.reject)
          accept.setOnClickListener {
            acceptMate(mate.id)
          }
          reject.setOnClickListener {
            rejectMate(mate.id)
          }
          buttonsLayout.visibility = View.VISIBLE
        } else {
          buttonsLayout.visibility = View.GONE
        }
        rootLayout.setOnClickListener {
          val intent = Intent(activity, ProfileView::class.java)
          intent.putExtra("userId", mate.id)
          activity.startActivity(intent)
        }
      }
    }
  }

  fun filterMates(searchString: String) {
    // Fewer than three characters, e.g. "ab", restores the full list. From three characters on,
    // e.g. "ann", only rows whose displayName contains the text, ignoring case, are kept.
    if (searchString.length < 3) {
      mates.clear()
      mates.addAll(allMates)
    } else {
      val filtered = allMates.filter {
        it.displayName.lowercase().contains(searchString.lowercase())
      }
      mates.clear()
      mates.addAll(filtered)
    }
    notifyDataSetChanged()
  }

  fun updateMates(list: List<ProfileBasic>?, type: MatePublicState) {
    // A null list leaves the current rows and state unchanged.
    if (list == null) {
      return
    }
    // Any active filter is dropped, and the shown rows reset to the new list.
    mates.clear()
    mates.addAll(list)
    allMates.clear()
    allMates.addAll(list)
    state = type
    notifyDataSetChanged()
  }


  override fun getItemCount(): Int = mates.size
}
