/*
 * Shows saved products in a RecyclerView, one expandable card per entry, where each card can open,
 * share, delete or toggle cart membership for its product. onBindViewHolder fills a card from
 * savedList, then reads the cart database to pick the cart icon and label and writes the result
 * back onto the Product. The click listeners in SavedHolder change the Product or the cart table
 * and then call notifyItemChanged, so the next bind redraws the card from that state. Deletion is
 * handed to the OnDeleteListener by position; the adapter removes nothing from savedList itself.
 */
package com.rendalin.shoply.Adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rendalin.shoply.Database.CartDatabaseHelper;
import com.rendalin.shoply.R;
import com.rendalin.shoply.WebScrape.Product;

import java.util.ArrayList;
import java.util.List;

public class SavedAdapter extends RecyclerView.Adapter<SavedAdapter.SavedHolder> {
    /**
     * Held by reference, not copied, so removals made by the list's owner are what getItemCount
     * and later binds see once the owner notifies the adapter.
     */
    List<Product> savedList;
    Context context;
    private OnDeleteListener mOnDeleteListener;
    /**
     * One instance for the adapter, shared by the open, share and cart listeners of every holder
     * to log their events.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    public SavedAdapter(List<Product> savedList, Context context, OnDeleteListener onDeleteListener) {
        this.savedList = savedList;
        this.mOnDeleteListener = onDeleteListener;
        this.context = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @NonNull
    @Override
    public SavedHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.product_history_item, viewGroup, false);
        return new SavedHolder(view, mOnDeleteListener);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onBindViewHolder(@NonNull SavedHolder savedHolder, int i) {
        Product saved = savedList.get(i);

        savedHolder.productTitle.setText(saved.getName());
        savedHolder.productPlace.setText(saved.getPlace());
        savedHolder.productPrice.setText(saved.getPrice());

        // Recycled holders still show the previous row's picture or wait for its load, so that
        // load is cleared and the placeholder set first. When the image URL is "" no load starts
        // and the placeholder stays.
        Glide.with(getContext()).clear(savedHolder.productImage);
        savedHolder.productImage.setImageResource(R.drawable.shoply_circle);
        if (!saved.getImage().equals(""))
            Glide.with(getContext())
                    .load(saved.getImage())
                    .into(savedHolder.productImage);
        // The expanded flag lives on the Product rather than the holder, so a card keeps its open
        // or closed state when its holder is recycled and the row is later rebound.
        boolean expanding = saved.isExpanded();
        savedHolder.expandableLayout.setVisibility(expanding ? View.VISIBLE : View.GONE);

        // Cart membership is read from the table on every bind, not taken from the Product, and
        // then stored with setCarted, so the cart click listener starts from what the table
        // actually holds.
        CartDatabaseHelper cartDatabaseHelper = new CartDatabaseHelper(context);
        boolean carting = productExists(saved, cartDatabaseHelper.getAllProducts());
        saved.setCarted(carting);
        if (carting) {
            savedHolder.cart.setImageResource(R.drawable.ic_cart_select);
            savedHolder.cartText.setText("Remove");
        } else {
            savedHolder.cartText.setText("Add to Cart");
            savedHolder.cart.setImageResource(R.drawable.ic_cart_empty);
        }

    }

    /**
     * Matches on price, place and name only; image and link are ignored. A stored ("Mug", "5",
     * "Shop A") matches a product with the same three strings and any link, returning true at the
     * first hit; an empty list gives false.
     */
    public boolean productExists(Product product, ArrayList<Product> allProducts) {
        for (int i = 0; i < allProducts.size(); i++) {
            if (allProducts.get(i).getPrice().equals(product.getPrice()) && allProducts.get(i).getPlace().equals(product.getPlace()) && allProducts.get(i).getName().equals(product.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return savedList.size();
    }

    public class SavedHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        OnDeleteListener onDeleteListener;
        CardView productLayout;
        TextView productTitle;
        TextView productPrice;
        TextView productPlace;
        ImageView productImage;
        LinearLayout expandableLayout;
        ImageView open, share, delete, cart;
        TextView cartText;

        public SavedHolder(@NonNull View itemView, OnDeleteListener onDeleteListener) {
            super(itemView);
            this.onDeleteListener = onDeleteListener;

            productImage = itemView.findViewById(R.id.product_history_item_image);
            productTitle = itemView.findViewById(R.id.product_history_list_title);
            productPrice = itemView.findViewById(R.id.product_history_list_price);
            productPlace = itemView.findViewById(R.id.product_history_list_place);
            open = itemView.findViewById(R.id.product_history_list_open);
            share = itemView.findViewById(R.id.product_history_list_share);
            delete = itemView.findViewById(R.id.product_history_list_delete);
            cart = itemView.findViewById(R.id.product_history_list_addcart);
            cartText = itemView.findViewById(R.id.cart_result_text);
            expandableLayout = itemView.findViewById(R.id.list_saved_item_dropdown);
            productLayout = itemView.findViewById(R.id.product_list_cardItem);

            delete.setOnClickListener(this);
            productLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the flag on the list item and rebinds this position, where
                    // onBindViewHolder turns it into VISIBLE or GONE for the dropdown.
                    Product saved = savedList.get(getAdapterPosition());
                    savedList.get(getAdapterPosition()).setExpanded(!saved.isExpanded());
                    notifyItemChanged(getAdapterPosition());
                }
            });
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle params = new Bundle();
                    params.putString("log_description", "opened product to website");
                    mFirebaseAnalytics.logEvent("OPEN_ITEM_LINK", params);
                    Uri mUri = Uri.parse(savedList.get(getAdapterPosition()).getLink());
                    Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
                    getContext().startActivity(intent);
                }
            });
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle params = new Bundle();
                    params.putString("log_description", "shared product");
                    mFirebaseAnalytics.logEvent("SHARE_ITEM", params);
                    Product saved = savedList.get(getAdapterPosition());
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The shared text puts the product name on the first line and its link on the
                    // second.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, saved.getName() + "\n" + saved.getLink());
                    sendIntent.setType("text/plain");

                    Intent shareIntent = Intent.createChooser(sendIntent, "Share");
                    getContext().startActivity(shareIntent);
                }
            });
            cart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Product saved = savedList.get(getAdapterPosition());
                    // The flag is flipped before the table is touched, so saved.isCarted() below
                    // already holds the wanted state. Example: an item not in the cart was bound
                    // with carted false; a click sets it true, finds no matching row, logs
                    // ADD_TO_CART and inserts. The existence checks stop a repeated click from
                    // adding a second row or deleting one that is absent.
                    savedList.get(getAdapterPosition()).setCarted(!saved.isCarted());
                    CartDatabaseHelper cartDatabaseHelper = new CartDatabaseHelper(context);
                    if (saved.isCarted()) {
                        if (!productExists(saved, cartDatabaseHelper.getAllProducts())) {
                            Bundle params = new Bundle();
                            params.putString("log_description", "added item to cart");
                            mFirebaseAnalytics.logEvent("ADD_TO_CART", params);
                            cartDatabaseHelper.insertProduct(saved);
                        }
                    } else if (productExists(saved, cartDatabaseHelper.getAllProducts())) {
                        Bundle params = new Bundle();
                        params.putString("log_description", "Removed item from cart");
                        mFirebaseAnalytics.logEvent("REMOVE_FROM_CART", params);
                        cartDatabaseHelper.deleteRow(saved);
                    }
                    // Rebinding rereads the table, so the icon and the "Remove" or "Add to Cart"
                    // label follow what was stored, and carted is reset to match.
                    notifyItemChanged(getAdapterPosition());
                }
            });

        }

        /**
         * Only the delete button is registered with this listener; the card and the other buttons
         * have their own anonymous listeners.
         */
        @Override
        public void onClick(View view) {
            if (view == delete) {
                onDeleteListener.onDeleteClick(getAdapterPosition());
            }
        }
    }

    /**
     * Implemented by the owner of savedList, which receives the adapter position of the card whose
     * delete button was clicked and must update the list and notify the adapter itself.
     */
    public interface OnDeleteListener {
        void onDeleteClick(int position);
    }
}
