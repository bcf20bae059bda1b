/*
 * Binds a list of stored notifications to RecyclerView rows. onCreateViewHolder inflates
 * notification_card, and the ViewHolder looks up its three text views once per row.
 * onBindViewHolder then copies the heading, content and createdAt of the item at that position
 * into those views. The constructor keeps the caller's list by reference, so later changes to that
 * list reach the screen only after the adapter is notified.
 */
package com.gallatra.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.R;
import com.gallatra.app.room.NotificationEntity;

import java.util.List;

/**
 * Shows heading, content and date for each notification.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    /**
     * Both getItemCount and onBindViewHolder read this list, so it must not be null.
     */
    private final List<NotificationEntity> list;

    public NotificationAdapter(List<NotificationEntity> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the card's layout params take effect.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NotificationEntity item = list.get(position);
        holder.heading.setText(item.getHeading());
        holder.content.setText(item.getContent());
        // The raw createdAt string is shown as is, with no date formatting.
        holder.date.setText(item.getCreatedAt());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView heading, content, date;

        public ViewHolder(View itemView) {
            super(itemView);
            heading = itemView.findViewById(R.id.notificationHeading);
            content = itemView.findViewById(R.id.notificationContent);
            date = itemView.findViewById(R.id.notificationDate);
        }
    }
}
