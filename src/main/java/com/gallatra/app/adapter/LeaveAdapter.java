/*
 * Shows leave records as cards in a RecyclerView. Each bound card sets five text views (title,
 * date range, status, remark, description) from one record. A view whose source value is null or
 * empty is hidden, so the card closes up around missing data. The status view also takes colours
 * chosen from its lower-cased text. updateData refills the adapter's own list in place and then
 * asks for a full rebind.
 */
package com.gallatra.app.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.R;
import com.gallatra.app.model.LeaveModel;

import java.util.List;

public class LeaveAdapter extends RecyclerView.Adapter<LeaveAdapter.ViewHolder> {

    /**
     * Held by reference and refilled in place by updateData, so the list passed to the constructor
     * must be mutable and is shared with the caller.
     */
    private final List<LeaveModel> leaveList;

    public LeaveAdapter(List<LeaveModel> leaveList) {
        this.leaveList = leaveList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.leave_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Every field below ends in either text plus VISIBLE or GONE. Both branches matter because
        // a recycled holder keeps the visibility it had for its previous row.
        LeaveModel leave = leaveList.get(position);

        // ✅ Title
        if (leave.getTitle() != null && !leave.getTitle().isEmpty()) {
            holder.title.setText(leave.getTitle());
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }

        // ✅ Date
        if (leave.getDateFrom() != null && !leave.getDateFrom().isEmpty() &&
                leave.getDateTo() != null && !leave.getDateTo().isEmpty()) {

            // Shown only when both ends are present: values "X" and "Y" give "X to Y". If either
            // end is missing, the whole line is hidden rather than half-filled.
            holder.date.setText(leave.getDateFrom() + " to " + leave.getDateTo());
            holder.date.setVisibility(View.VISIBLE);
        } else {
            holder.date.setVisibility(View.GONE);
        }

        // ✅ Status
        if (leave.getStatus() != null && !leave.getStatus().isEmpty()) {

            holder.status.setText(leave.getStatus());
            holder.status.setVisibility(View.VISIBLE);

            // Lower-casing lets "Approved" and "APPROVED" hit the same case. The default branch
            // resets both colours, so a recycled row never keeps the colours of another status.
            switch (leave.getStatus().toLowerCase()) {

                case "approved":
                    holder.status.setBackgroundColor(Color.parseColor("#4CAF50"));
                    holder.status.setTextColor(Color.WHITE);
                    break;

                case "pending":
                    holder.status.setBackgroundColor(Color.parseColor("#FFA500"));
                    holder.status.setTextColor(Color.WHITE);
                    break;

                case "rejected":
                    holder.status.setBackgroundColor(Color.parseColor("#F44336"));
                    holder.status.setTextColor(Color.WHITE);
                    break;

                default:
                    holder.status.setBackgroundColor(Color.TRANSPARENT);
                    holder.status.setTextColor(Color.BLACK);
                    break;
            }

        } else {
            // Only visibility changes here. The colours stay as last set until a later bind with a
            // status resets them.
            holder.status.setVisibility(View.GONE);
        }

        // ✅ Remark
        if (leave.getRemark() != null && !leave.getRemark().isEmpty()) {
            holder.remark.setText(leave.getRemark());
            holder.remark.setVisibility(View.VISIBLE);
        } else {
            holder.remark.setVisibility(View.GONE);
        }

        // ✅ Description
        if (leave.getDescription() != null && !leave.getDescription().isEmpty()) {
            holder.description.setText(leave.getDescription());
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return leaveList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder, so each bind only sets text, colour and visibility.
         */
        TextView title, date, status, remark, description;

        public ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.leaveTitle);
            date = itemView.findViewById(R.id.leaveDate);
            status = itemView.findViewById(R.id.leaveStatus);
            remark = itemView.findViewById(R.id.leaveRemark);
            description = itemView.findViewById(R.id.leaveDescription);
        }
    }

    // ✅ Replaces the list contents and refreshes the view
    public void updateData(List<LeaveModel> newList) {
        leaveList.clear();
        leaveList.addAll(newList);
        // Rebinds every row, since no per-item difference is computed.
        notifyDataSetChanged();
    }
}
