/*
 * Shows stored visits as item_visit rows in a RecyclerView, each with a title, a reformatted visit
 * time, a location and a counter image loaded by Glide. The whole list can be swapped through
 * updateData, which redraws every row. A null list gives zero rows rather than failing. Missing
 * text fields fall back to fixed strings, so a row never shows null text.
 */
package com.gallatra.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.gallatra.app.R;
import com.gallatra.app.room.VisitEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VisitAdapter extends RecyclerView.Adapter<VisitAdapter.VisitViewHolder> {

    private Context context;
    private List<VisitEntity> visitList;

    public VisitAdapter(Context context, List<VisitEntity> visitList) {
        this.context = context;
        this.visitList = visitList;
    }

    /**
     * Replaces the reference rather than copying the list. notifyDataSetChanged rebinds all
     * visible rows because no per-item difference is computed.
     */
    public void updateData(List<VisitEntity> visits) {
        this.visitList = visits;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VisitViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_visit, parent, false);
        return new VisitViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VisitViewHolder holder, int position) {

        VisitEntity visit = visitList.get(position);

        holder.txtTitle.setText(visit.title != null && !visit.title.isEmpty() ? visit.title : "No Title");

        // The time is reformatted only when it is non-empty, and a parse error keeps the raw
        // string. For example, a stored hour of 14 prints as 02 followed by the locale's PM
        // marker, with the weekday name before it and the day-month-year after.
        if (visit.visited_time != null && !visit.visited_time.isEmpty()) {
            try {
                // Source format from the server
                SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = originalFormat.parse(visit.visited_time);

                // Target format: weekday, 12-hour time, then date
                SimpleDateFormat targetFormat = new SimpleDateFormat("EEE hh:mm a dd-MM-yyyy", Locale.getDefault());
                holder.txtTime.setText(targetFormat.format(date));
            } catch (Exception e) {
                e.printStackTrace();
                holder.txtTime.setText(visit.visited_time); // fallback
            }
        } else {
            holder.txtTime.setText("-");
        }

        holder.txtLocation.setText(visit.location != null ? visit.location : "-");

        // Load image using Glide
        Glide.with(context)
                .load(visit.visited_counter_image)
                .placeholder(R.drawable.camera_placeholder)
                .into(holder.imgCounter);

    }

    @Override
    public int getItemCount() {
        // The null check lets the adapter be built before data arrives. With a count of 0,
        // RecyclerView makes no bind calls.
        return visitList != null ? visitList.size() : 0;
    }

    public static class VisitViewHolder extends RecyclerView.ViewHolder {

        ImageView imgCounter;
        TextView txtTitle, txtTime, txtLocation;

        public VisitViewHolder(@NonNull View itemView) {
            super(itemView);

            imgCounter = itemView.findViewById(R.id.imgCounter);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtTime = itemView.findViewById(R.id.txtTime);
            txtLocation = itemView.findViewById(R.id.txtLocation);
        }
    }
}
