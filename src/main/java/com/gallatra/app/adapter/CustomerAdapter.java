/*
 * Displays customer shop cards and wires three tap actions on each one: dial the phone number,
 * open the shop's coordinates in Google Maps, and start the Visit screen with the shop name. The
 * listeners are set again on every bind from the customer at that position, so a recycled card
 * acts on the customer it currently shows. A missing phone number or missing coordinates show a
 * short toast instead of launching anything.
 */
package com.gallatra.app.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.gallatra.app.R;
import com.gallatra.app.room.CustomerEntity;
import com.gallatra.app.ui.Visit;

import java.util.List;

public class CustomerAdapter extends RecyclerView.Adapter<CustomerAdapter.ViewHolder> {

    /**
     * Held by reference, so the caller's list is what the adapter displays.
     */
    private final List<CustomerEntity> customers;

    public CustomerAdapter(List<CustomerEntity> customers) {
        this.customers = customers;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.customer_card, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        CustomerEntity customer = customers.get(position);

        holder.shopName.setText(customer.shopName);
        holder.ownerName.setText(customer.ownerName);
        holder.area.setText(customer.area);

        // Glide shows the placeholder while the shop image loads.
        Glide.with(holder.itemView.getContext())
                .load(customer.shopImage)
                .placeholder(R.drawable.gallery_placeholder)
                .into(holder.shopImage);

        holder.callText.setOnClickListener(v -> {

            if (customer.phoneNumber != null && !customer.phoneNumber.isEmpty()) {

                // ACTION_DIAL only fills the number into the dialer; the user still places the
                // call.
                Intent intent = new Intent(
                        Intent.ACTION_DIAL,
                        Uri.parse("tel:" + customer.phoneNumber)
                );

                v.getContext().startActivity(intent);

            } else {

                Toast.makeText(v.getContext(),
                        "Phone number not available",
                        Toast.LENGTH_SHORT).show();
            }
        });

        holder.locationText.setOnClickListener(v -> {

            // The null checks come first so isEmpty is never called on null; both coordinates must
            // be present.
            if (customer.latitude != null &&
                    customer.longitude != null &&
                    !customer.latitude.isEmpty() &&
                    !customer.longitude.isEmpty()) {

                // Builds "geo:lat,lng?q=area" with the area percent-encoded. For example, latitude
                // "1.5", longitude "2.5" and area "North Side" give "geo:1.5,2.5?q=North%20Side".
                String geoUri = "geo:" + customer.latitude + ","
                        + customer.longitude
                        + "?q=" + Uri.encode(customer.area);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                // Restricting the intent to the Maps package makes startActivity throw when that
                // app is absent. The catch turns that, or any other exception, into the same
                // toast.
                intent.setPackage("com.google.android.apps.maps");

                try {
                    v.getContext().startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(v.getContext(),
                            "Google Maps not installed",
                            Toast.LENGTH_SHORT).show();
                }

            } else {

                Toast.makeText(v.getContext(),
                        "Location not available",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // ✅ Visit Button Click
        holder.visitText.setOnClickListener(v -> {

            // The target screen must read the shop name under the same "shop_name" extra key.
            Intent intent = new Intent(v.getContext(), Visit.class);

            // 👉 Send shop name
            intent.putExtra("shop_name", customer.shopName);

            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return customers.size();
    }

    /**
     * Caches the card's views once per inflation.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView shopName, ownerName, area, callText, locationText, visitText;
        ImageView shopImage;

        public ViewHolder(View itemView) {
            super(itemView);

            shopName = itemView.findViewById(R.id.shopName);
            ownerName = itemView.findViewById(R.id.ownerName);
            area = itemView.findViewById(R.id.area);
            shopImage = itemView.findViewById(R.id.shopImage);
            callText = itemView.findViewById(R.id.callText);
            locationText = itemView.findViewById(R.id.locationText);
            visitText = itemView.findViewById(R.id.visitText);
        }
    }
}
