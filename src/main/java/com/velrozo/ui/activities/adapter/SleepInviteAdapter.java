/*
 * setData rebuilds the list the grid shows. Entries marked mine are kept from the current list,
 * the given friends follow them, and blank entries pad the count to a multiple of five.
 * onBindViewHolder loads each avatar with Picasso and labels each cell with its nickname. A cell
 * that is not mine and has no nickname gets an invite label, which also mentions videos when
 * adOpen is set.
 */
package com.velrozo.ui.activities.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.velrozo.R;
import com.velrozo.entity.activities.SleepInviteEntity;

import java.util.ArrayList;
import java.util.List;

// the invite grid: the user's own entry, then the invited friends, then empty slots to fill the row
public class SleepInviteAdapter extends RecyclerView.Adapter<SleepInviteAdapter.ViewHolder> {

    /**
     * Row width of the grid; setData pads the list to a multiple of this.
     */
    private static final int COLUMNS = 5;

    private final Context context;
    private List<SleepInviteEntity> dataList;
    private boolean adOpen;

    /**
     * The given list is kept as it is, not copied, and must not be null because setData iterates
     * it. The first setData keeps only its mine entries.
     */
    public SleepInviteAdapter(Context context, List<SleepInviteEntity> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    /**
     * Example: one mine entry plus Ann and Bob makes 3 entries, padded with 2 blanks to 5. Mine
     * plus 5 friends makes 6, padded to 10. friends must not be null, and duplicate friends are
     * kept twice.
     */
    public void setData(List<SleepInviteEntity> friends, boolean adOpen) {
        List<SleepInviteEntity> list = new ArrayList<>();
        for (SleepInviteEntity entity : dataList) {
            if (entity.isMine()) {
                list.add(entity);
            }
        }
        list.addAll(friends);
        // An empty list stays empty, since 0 % 5 is 0.
        while (list.size() % COLUMNS != 0) {
            list.add(new SleepInviteEntity());
        }
        this.dataList = list;
        // Stored before notifying, so the rebinding that follows uses the new label choice.
        this.adOpen = adOpen;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the cell the grid's layout params
        // and leaves adding it to the RecyclerView.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sleep_invite, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SleepInviteEntity entity = dataList.get(position);
        String avatar = entity.getAvatar();
        // no avatar: Picasso shows the placeholder
        Picasso.with(context).load(TextUtils.isEmpty(avatar) ? null : avatar)
                .placeholder(R.drawable.sleep_avatar_default).into(holder.avatar);
        // A mine entry shows its nickname even when that is empty. Any other entry with a nickname
        // is a friend, and one without is an empty slot.
        if (entity.isMine() || !TextUtils.isEmpty(entity.getNickname())) {
            holder.nickname.setText(entity.getNickname());
        } else {
            // an empty slot: inviting a friend, or watching a video when videos are on, doubles the reward
            holder.nickname.setText(adOpen ? "\u9080\u8bf7/\u770b\u89c6\u9891" : "\u9080\u8bf7\u597d\u53cb");
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Caches the avatar and nickname views so binding does not search for them again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView avatar;
        final TextView nickname;

        ViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.invite_avatar);
            nickname = itemView.findViewById(R.id.invite_nickname);
        }
    }
}
