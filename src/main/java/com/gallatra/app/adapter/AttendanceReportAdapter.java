/*
 * Shows one row per attendance report record: day of month and weekday, punch-in and punch-out
 * times, worked time as hours and minutes, both locations with coloured "In:" and "Out:" labels,
 * and a background chosen from the status. The adapter owns a private list filled by copying from
 * the constructor argument and from each updateData call, so later changes to the caller's list do
 * not reach it until updateData runs again. Missing or unparseable times and dates are shown as
 * "-".
 */
package com.gallatra.app.adapter;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.R;
import com.gallatra.app.room.AttendanceReportEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AttendanceReportAdapter
        extends RecyclerView.Adapter<AttendanceReportAdapter.ViewHolder> {

    /**
     * Owned by the adapter; addAll copies the elements, so the caller's list is never aliased.
     */
    private final List<AttendanceReportEntity> list = new ArrayList<>();

    /**
     * Null initial data leaves the list empty.
     */
    public AttendanceReportAdapter(List<AttendanceReportEntity> initialData) {
        if (initialData != null) {
            this.list.addAll(initialData);
        }
    }

    /** Call this to replace the adapter data and refresh the list */
    public void updateData(List<AttendanceReportEntity> newData) {
        // Clearing first means a null newData leaves the list empty rather than unchanged.
        list.clear();
        if (newData != null) {
            list.addAll(newData);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_attendance_report, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        AttendanceReportEntity data = list.get(position);

        // Date + Week
        if (data.getDate() != null) {
            try {
                // Parses "yyyy-MM-dd", then prints the two-digit day and the abbreviated weekday
                // in the default locale. For example, day 5 shows "05" and, in English, a Monday
                // shows "Mon". Any failure sets "-" in both fields.
                Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        .parse(data.getDate());

                SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
                SimpleDateFormat weekFormat = new SimpleDateFormat("EEE", Locale.getDefault());

                holder.tvDay.setText(dayFormat.format(date));
                holder.tvWeek.setText(weekFormat.format(date));

            } catch (Exception e) {
                holder.tvDay.setText("-");
                holder.tvWeek.setText("-");
            }
        }

        // Punch Times
        holder.tvPunchIn.setText(formatTime(data.getPunchInTime()));
        holder.tvPunchOut.setText(formatTime(data.getPunchOutTime()));

        // Work Minutes
        holder.tvMinutes.setText(
                formatWorkTime(data.getTotalWorkMinutes())
        );

        // Locations with colors
        if (data.getPunchInLocation() != null) {
            // The span from 0 to 3 colours only the "In:" label green, not the location text.
            // Exclusive-exclusive flags keep text inserted at either edge out of the span.
            SpannableString spannable = new SpannableString(
                    "In: " + data.getPunchInLocation());

            spannable.setSpan(
                    new ForegroundColorSpan(Color.GREEN),
                    0,
                    3,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.tvLocation.setText(spannable);

        } else {
            // A missing location still shows the green label, followed by "-".
            SpannableString spannable = new SpannableString("In: -");

            spannable.setSpan(
                    new ForegroundColorSpan(Color.GREEN),
                    0,
                    3,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.tvLocation.setText(spannable);
        }

        if (data.getPunchOutLocation() != null) {
            SpannableString spannable = new SpannableString(
                    "Out: " + data.getPunchOutLocation());

            // The range 0 to 4 covers the four characters of "Out:", so only that label is red.
            spannable.setSpan(
                    new ForegroundColorSpan(Color.RED),
                    0,
                    4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.tvPunchOutLocation.setText(spannable);

        } else {
            // A missing punch-out location shows the red label followed by "-".
            SpannableString spannable = new SpannableString("Out: -");

            spannable.setSpan(
                    new ForegroundColorSpan(Color.RED),
                    0,
                    4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.tvPunchOutLocation.setText(spannable);
        }

        // Status color background
        String status = data.getStatus();

        // A null or unrecognised status falls back to the week-off drawable, so every bind sets a
        // background and a recycled row never keeps an earlier one.
        if (status != null) {

            switch (status) {
                case "present":
                    holder.cardView.setBackgroundResource(R.drawable.bg_present);
                    break;

                case "absent":
                    holder.cardView.setBackgroundResource(R.drawable.bg_absent);
                    break;

                case "week_off":
                    holder.cardView.setBackgroundResource(R.drawable.bg_week_off);
                    break;

                case "half_time":
                    holder.cardView.setBackgroundResource(R.drawable.bg_half_time);
                    break;

                case "leave":
                    holder.cardView.setBackgroundResource(R.drawable.bg_leave);
                    break;

                case "holiday":
                    holder.cardView.setBackgroundResource(R.drawable.bg_holiday);
                    break;

                default:
                    holder.cardView.setBackgroundResource(R.drawable.bg_week_off);
            }

        } else {
            holder.cardView.setBackgroundResource(R.drawable.bg_week_off);
        }
    }

    /**
     * A null time gives "-", and so does an empty or malformed one, because any exception is
     * caught. Valid input is shown on a 12-hour clock without seconds: a time part of 09:30:00
     * becomes "09:30 AM".
     */
    private String formatTime(String time) {

        if (time == null) return "-";

        try {
            SimpleDateFormat input =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            Date date = input.parse(time);

            SimpleDateFormat output =
                    new SimpleDateFormat("hh:mm a", Locale.getDefault());

            return output.format(date);

        } catch (Exception e) {
            return "-";
        }
    }

    /**
     * Zero or negative minutes give "-". Otherwise the value is split into whole hours and the
     * remainder, and zero parts are dropped: 135 gives "2h 15m", 120 gives "2h", and 45 gives
     * "45m".
     */
    private String formatWorkTime(int totalMinutes) {

        if (totalMinutes <= 0) {
            return "-";
        }

        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;

        if (hours > 0 && minutes > 0) {
            return hours + "h " + minutes + "m";
        } else if (hours > 0) {
            return hours + "h";
        } else {
            return minutes + "m";
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Caches each row's views once per inflation, so binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout cardView;
        TextView tvDay, tvWeek, tvPunchIn, tvPunchOut, tvLocation, tvPunchOutLocation, tvMinutes;

        public ViewHolder(@NonNull View v) {
            super(v);

            cardView = v.findViewById(R.id.cardView);
            tvDay = v.findViewById(R.id.tvDay);
            tvWeek = v.findViewById(R.id.tvWeek);
            tvPunchIn = v.findViewById(R.id.tvPunchIn);
            tvPunchOut = v.findViewById(R.id.tvPunchOut);
            tvLocation = v.findViewById(R.id.tvLocation);
            tvPunchOutLocation = v.findViewById(R.id.tvPunchOutLocation);
            tvMinutes = v.findViewById(R.id.tvMinutes);
        }
    }
}
