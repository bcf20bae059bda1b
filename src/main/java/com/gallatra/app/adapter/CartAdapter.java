/*
 * Lists cart entries with name, slug, quantity and line total, loading each product image through
 * Glide. Binding the last position also recomputes the sum of price times quantity across the
 * whole list and passes it to the listener. The list is held by reference, so the adapter shows
 * whatever the caller has put into it once the adapter is notified.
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
import com.gallatra.app.room.CartEntity;

import java.util.List;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.ViewHolder> {

    private final Context context;
    private final List<CartEntity> cartList;
    private final OnCartTotalChangedListener listener;

    public interface OnCartTotalChangedListener {
        void onCartTotalChanged(double totalAmount);
    }

    public CartAdapter(Context context,
                       List<CartEntity> cartList,
                       OnCartTotalChangedListener listener) {

        this.context = context;
        // The caller's list, not a copy; it must be non-null, since getItemCount calls size on it.
        this.cartList = cartList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_cart_row, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        CartEntity item = cartList.get(position);

        // Name
        holder.name.setText(item.name);

        // Slug
        holder.slug.setText(item.slug);

        // Qty
        holder.quantity.setText("Qty: " + item.quantity);

        // Total price per item
        double itemTotal = item.price * item.quantity;

        // The line total is a double printed with Double.toString: price 49.5 with quantity 2
        // shows "₹99.0".
        holder.totalPrice.setText("₹" + itemTotal);

        // Image (Glide)
        if (item.imageUrl != null && !item.imageUrl.isEmpty()) {

            // Glide shows the placeholder while the URL loads into this holder's image view.
            Glide.with(context)
                    .load(item.imageUrl)
                    .placeholder(R.drawable.gallery_placeholder)
                    .into(holder.image);

        } else {

            // With no URL the placeholder is set directly, replacing any image left from the row's
            // previous use.
            holder.image.setImageResource(R.drawable.gallery_placeholder);
        }

        // Notify cart total after bind
        if (listener != null) {

            // The total is reported only when the last position is bound. Changes that rebind
            // other rows alone do not trigger it, and an empty list binds nothing, so the listener
            // never hears 0 from here.
            if (position == cartList.size() - 1) {

                double totalCartAmount = calculateCartTotal();

                listener.onCartTotalChanged(totalCartAmount);
            }
        }
    }

    @Override
    public int getItemCount() {
        return cartList.size();
    }

    // Calculate complete cart total
    private double calculateCartTotal() {

        double total = 0;

        for (CartEntity item : cartList) {

            total += item.price * item.quantity;
        }

        return total;
    }

    /**
     * Caches the five row views once per inflation.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView name;
        TextView slug;
        TextView quantity;
        TextView totalPrice;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.cartProductImage);
            name = itemView.findViewById(R.id.cartProductName);
            slug = itemView.findViewById(R.id.cartProductSlug);
            quantity = itemView.findViewById(R.id.cartQuantity);
            totalPrice = itemView.findViewById(R.id.cartTotalPrice);
        }
    }
}
