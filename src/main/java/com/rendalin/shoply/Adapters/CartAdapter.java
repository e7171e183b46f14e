/*
 * Shows cart products in a RecyclerView, one row each with name, place, price and image, plus an
 * action dropdown that opens when the card is tapped. Every bind reads the saved-products table
 * through SavedDatabaseHelper and overwrites the product's saved flag, so the bookmark icon and
 * label match what is stored. The save button flips that flag, inserts or deletes the matching
 * saved row, and rebinds the row. Delete clicks are not handled here: the holder passes the
 * click-time adapter position to the OnDeleteListener given to the constructor, and removal is
 * left to whoever implements it. Open and share pass the product link to other apps through
 * intents and log analytics events first.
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
import com.rendalin.shoply.Database.SavedDatabaseHelper;
import com.rendalin.shoply.R;
import com.rendalin.shoply.WebScrape.Product;

import java.util.ArrayList;
import java.util.List;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartHolder> {

    /**
     * Kept by reference, not copied, so the click handlers change the same Product objects the
     * caller holds. Changes the caller makes to the list only appear after a notify call.
     */
    List<Product> cartList;
    /**
     * Passed to every holder in onCreateViewHolder; it receives the delete-button clicks.
     */
    private OnDeleteListener mOnDeleteListener;
    private FirebaseAnalytics mFirebaseAnalytics;
    Context context;

    public CartAdapter(List<Product> cartList, Context context, OnDeleteListener onDeleteListener) {
        this.cartList = cartList;
        this.mOnDeleteListener = onDeleteListener;
        this.context = context;
        // Fetched once and reused by the open, share and save handlers of every row.
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @NonNull
    @Override
    public CartHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_cart_item, parent, false);
        return new CartHolder(view, mOnDeleteListener);

    }

    public Context getContext() {
        return this.context;
    }


    @Override
    public void onBindViewHolder(@NonNull CartHolder holder, int position) {
        Product product = cartList.get(position);
        holder.productTitle.setText(product.getName());
        holder.productPlace.setText(product.getPlace());
        holder.productPrice.setText(product.getPrice());

        // Clear the previous row's load and reset to the placeholder because holders are recycled.
        // Without it, a product with an empty image string would keep the previous row's picture.
        Glide.with(getContext()).clear(holder.productImage);
        holder.productImage.setImageResource(R.drawable.shoply_circle);
        // getImage() must not be null here. An empty string skips Glide, so the placeholder stays.
        if (!product.getImage().equals("")) {
            Glide.with(getContext()).load(product.getImage()).into(holder.productImage);
        }
        // product dropdown
        boolean isExpanded = product.isExpanded();
        // Expansion state is kept on the Product, not on the holder, so a recycled holder shows
        // the right dropdown state for its new row.
        holder.expandableLayout.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

        // A new helper is created and the whole saved table is read on every bind. The result
        // replaces whatever saved flag the Product had before.
        SavedDatabaseHelper savedDatabaseHelper = new SavedDatabaseHelper(context);
        Boolean isSaved = productExists(product, savedDatabaseHelper.getAllProducts());
        product.setSaved(isSaved);
        if (isSaved) {
            holder.save.setImageResource(R.drawable.ic_bookmarked);
            holder.saveText.setText("Saved");
        } else {
            holder.saveText.setText("Save");
            holder.save.setImageResource(R.drawable.ic_not_bookmarked);
        }
    }

    /**
     * Linear scan that treats two products as the same only when price, place and name all match
     * as exact strings; link and image are ignored. For example, prices "5" and "5.00" do not
     * match. An empty list returns false, and the stored entries' three fields must be non-null
     * because equals is called on them.
     */
    public boolean productExists(Product product, ArrayList<Product> savedProducts) {
        for (int j = 0; j < savedProducts.size(); j++) {
            if (savedProducts.get(j).getPrice().equals(product.getPrice())
                    && savedProducts.get(j).getPlace().equals(product.getPlace())
                    && savedProducts.get(j).getName().equals(product.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return cartList.size();
    }

    /**
     * Looks up the row's views once and registers the click handlers. Each handler reads
     * getAdapterPosition() at click time instead of keeping the bound position, because the holder
     * is reused for other rows.
     */
    public class CartHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView productTitle;
        TextView productPrice, saveText;
        TextView productPlace;
        ImageView productImage;
        ImageView open, share, delete, save;
        LinearLayout expandableLayout;
        OnDeleteListener onDeleteListener;
        CardView productLayout;


        public CartHolder(@NonNull View itemView, OnDeleteListener onDeleteListener) {
            super(itemView);
            this.onDeleteListener = onDeleteListener;

            productImage = itemView.findViewById(R.id.product_history_item_image);
            productTitle = itemView.findViewById(R.id.product_history_list_title);
            productPrice = itemView.findViewById(R.id.product_history_list_price);
            productPlace = itemView.findViewById(R.id.product_history_list_place);
            open = itemView.findViewById(R.id.product_history_list_open);
            share = itemView.findViewById(R.id.product_history_list_share);
            delete = itemView.findViewById(R.id.product_history_list_delete);
            save = itemView.findViewById(R.id.product_history_list_later);
            saveText = itemView.findViewById(R.id.later_result_text);

            expandableLayout = itemView.findViewById(R.id.list_saved_item_dropdown);
            productLayout = itemView.findViewById(R.id.product_list_cardItem);

            // Delete uses the holder's own onClick; every other button gets its own anonymous
            // listener.
            delete.setOnClickListener(this);
            productLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Product product = cartList.get(getAdapterPosition());
                    cartList.get(getAdapterPosition()).setExpanded(!product.isExpanded());
                    // Rebinding makes onBindViewHolder apply the flipped expanded flag to the
                    // dropdown's visibility.
                    notifyItemChanged(getAdapterPosition());
                }
            });

            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("log_description", "opened product to website");
                    mFirebaseAnalytics.logEvent("OPEN_ITEM_LINK", bundle);
                    Product currentProduct = cartList.get(getAdapterPosition());
                    // The stored link is parsed as it is; ACTION_VIEW lets the system choose an
                    // app that can open the URI.
                    Uri webpage = Uri.parse(currentProduct.getLink());
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    getContext().startActivity(intent);
                }
            });

            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("log_description", "shared product");
                    mFirebaseAnalytics.logEvent("SHARE_ITEM", bundle);

                    Product currentProduct = cartList.get(getAdapterPosition());
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // The shared text is the product name, a newline, then its link.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, currentProduct.getName() + "\n" + currentProduct.getLink());
                    shareIntent.setType("text/plain");
                    // The chooser shows the app picker on every share, titled "Share".
                    getContext().startActivity(Intent.createChooser(shareIntent, "Share"));
                }
            });

            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Product currentProduct = cartList.get(getAdapterPosition());
                    // currentProduct and the list entry are the same object, so the isSaved()
                    // check below already sees the flipped value.
                    cartList.get(getAdapterPosition()).setSaved(!currentProduct.isSaved());
                    SavedDatabaseHelper savedDatabaseHelper = new SavedDatabaseHelper(context);
                    if (currentProduct.isSaved()) {
                        // The existence checks stop a second insert of a product that is already
                        // stored and skip deleting one that is absent.
                        if (!productExists(currentProduct, savedDatabaseHelper.getAllProducts())) {
                            Bundle bundle = new Bundle();
                            bundle.putString("log_description", "added item to saved");
                            mFirebaseAnalytics.logEvent("ADD_TO_SAVE", bundle);
                            savedDatabaseHelper.insertProduct(currentProduct);
                        }
                    } else {
                        if (productExists(currentProduct, savedDatabaseHelper.getAllProducts())) {
                            Bundle bundle = new Bundle();
                            bundle.putString("log_description", "Removed item from saved");
                            mFirebaseAnalytics.logEvent("REMOVE_FROM_SAVE", bundle);
                            savedDatabaseHelper.deleteRow(currentProduct);
                        }
                    }
                    // The rebind reads the table again, so the icon follows the stored state
                    // rather than only the in-memory flag.
                    notifyItemChanged(getAdapterPosition());
                }
            });
        }


        // for delete button
        @Override
        public void onClick(View v) {
            if (v == delete) {
                // Only the position is reported; the list and the adapter's notify calls are left
                // to the listener.
                onDeleteListener.onDeleteClick(getAdapterPosition());
            }
        }
    }

    /**
     * Implemented by the adapter's owner to remove the cart entry at the given position.
     */
    public interface OnDeleteListener {
        void onDeleteClick(int position);
    }

}
