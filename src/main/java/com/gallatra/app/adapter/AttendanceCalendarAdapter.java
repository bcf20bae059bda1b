/*
 * Renders a grid of attendance days, one text cell per day, coloured by its status string; tapping
 * a real day opens a dialog with its punch-in and punch-out times and locations. Placeholder days
 * become blank white cells with no click handler. The adapter keeps one list instance for its
 * whole life: updateData empties it, refills it and redraws every cell. Dialog times are converted
 * from "yyyy-MM-dd HH:mm:ss" to a 12-hour clock, falling back to the raw text or "N/A".
 */
package com.gallatra.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.R;
import com.gallatra.app.model.AttendanceCalendarDay;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AttendanceCalendarAdapter extends RecyclerView.Adapter<AttendanceCalendarAdapter.DayViewHolder> {

    private final Context context;
    /**
     * Kept by reference rather than copied, so updateData clears and refills the caller's own
     * list.
     */
    private final List<AttendanceCalendarDay> days;
    private final OnDayClickListener listener;

    public interface OnDayClickListener {
        void onDayClick(AttendanceCalendarDay day);
    }

    public AttendanceCalendarAdapter(Context context,
                                     List<AttendanceCalendarDay> days,
                                     OnDayClickListener listener) {
        this.context = context;
        // A null list becomes an empty ArrayList, so getItemCount and updateData never dereference
        // null.
        this.days = (days == null) ? new ArrayList<>() : days;
        this.listener = listener;
    }

    public void updateData(List<AttendanceCalendarDay> newDays) {
        // newDays must not be null, because addAll would throw NullPointerException. If newDays is
        // this same list, clear empties it first and the grid ends up empty.
        days.clear();
        days.addAll(newDays);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_day, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {
        // Non-placeholder days need a date string of at least nine characters, since the cell
        // shows the text from index 8 on. For "yyyy-MM-dd" that is the two-digit day with any
        // leading zero kept, e.g. "07". A shorter string throws StringIndexOutOfBoundsException.
        AttendanceCalendarDay day = days.get(position);

        // Placeholder cell
        if (day.isPlaceholder()) {
            // Clearing the text and background keeps a recycled holder from showing the previous
            // day's number or colour.
            holder.dateText.setText("");
            holder.dateText.setBackgroundResource(R.color.ColorWhite);
            // A recycled cell may still hold an earlier day's popup listener.
            holder.itemView.setOnClickListener(null);
            return;
        }

        // Show day number (assuming date is "yyyy-MM-dd", take last 2 chars)
        holder.dateText.setText(day.getDate().substring(8));   // "31"

        // Status → background (absent by default)
        String status = day.getStatus();
        // Without this default the string switch below would throw NullPointerException, so a day
        // with no status is drawn as absent.
        if (status == null) status = "absent";

        // Statuses are compared exactly, case included, and each known value maps to one drawable.
        switch (status) {
            case "present":
                holder.dateText.setBackgroundResource(R.drawable.bg_present);
                break;
            case "week_off":
                holder.dateText.setBackgroundResource(R.drawable.bg_week_off);
                break;
            case "holiday":
                holder.dateText.setBackgroundResource(R.drawable.bg_holiday);
                break;
            case "half_time":
                holder.dateText.setBackgroundResource(R.drawable.bg_half_time);
                break;
            case "leave":
                holder.dateText.setBackgroundResource(R.drawable.bg_leave);
                break;
            case "absent":
                holder.dateText.setBackgroundResource(R.drawable.bg_absent);
                break;
            default:
                break;
        }

        // Single-tap popup
        holder.itemView.setOnClickListener(v -> showPunchDetailsPopup(day));
    }

    /**
     * Builds and shows a new dialog on every tap. The Close button only dismisses it.
     */
    private void showPunchDetailsPopup(AttendanceCalendarDay day) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A null root means the layout's root layout parameters are not applied; the dialog
        // supplies the container.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_punch_details, null);

        TextView txtInTime = view.findViewById(R.id.txtPunchInTime);
        TextView txtInLocation = view.findViewById(R.id.txtPunchInLocation);
        TextView txtOutTime = view.findViewById(R.id.txtPunchOutTime);
        TextView txtOutLocation = view.findViewById(R.id.txtPunchOutLocation);

        // Format time (NO seconds)
        txtInTime.setText(formatTime12Hour(day.getPunchInTime()));
        txtOutTime.setText(formatTime12Hour(day.getPunchOutTime()));

        // Set locations
        txtInLocation.setText(
                day.getPunchInLocation() != null ?
                        day.getPunchInLocation() : "N/A"
        );

        txtOutLocation.setText(
                day.getPunchOutLocation() != null ?
                        day.getPunchOutLocation() : "N/A"
        );

        builder.setView(view);
        builder.setPositiveButton("Close",
                (dialog, which) -> dialog.dismiss());

        builder.show();
    }

    /**
     * Null or empty input gives "N/A". Text that does not parse is returned unchanged after its
     * stack trace is printed. Parsed values lose their seconds: a time part of 14:05:30 becomes
     * "02:05 PM", with the AM/PM marker taken from the default locale.
     */
    private String formatTime12Hour(String time) {

        if (time == null || time.isEmpty())
            return "N/A";

        try {
            SimpleDateFormat input = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault());

            Date date = input.parse(time);

            SimpleDateFormat output = new SimpleDateFormat(
                    "hh:mm a",
                    Locale.getDefault());

            return output.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
            return time;
        }
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    /**
     * Looks up the date TextView once per inflated cell, so binding does not repeat findViewById.
     */
    static class DayViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;

        public DayViewHolder(@NonNull View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.dateText);
        }
    }
}
