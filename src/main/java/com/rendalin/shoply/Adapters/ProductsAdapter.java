/*
 * Shows search-result products in a RecyclerView and lets each one be saved, added to the cart,
 * opened or shared. Each bind reads both the saved and the cart tables and overwrites the
 * product's saved and carted flags, so the bookmark and cart icons reflect stored state. The save
 * and cart buttons work the same way: flip the flag on the shared Product, insert or delete a row
 * in the matching table only when the stored state disagrees, log an analytics event, then rebind
 * the row. Tapping the card toggles the dropdown through the product's expanded flag. Opening a
 * link also gives a short vibration when Settings allows it.
 */
package com.rendalin.shoply.Adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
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
import com.rendalin.shoply.Database.SavedDatabaseHelper;
import com.rendalin.shoply.R;
import com.rendalin.shoply.Settings;
import com.rendalin.shoply.WebScrape.Product;

import java.util.ArrayList;
import java.util.List;

public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ProductHolder> {

    /**
     * Kept by reference; the save, cart and expand handlers change these Product objects in place.
     */
    List<Product> productList;
    Context context;
    private FirebaseAnalytics mFirebaseAnalytics;

    public ProductsAdapter(List<Product> productList, Context context) {
        this.productList = productList;
        this.context = context;
        // One analytics instance, shared by the save, cart, open and share handlers of every row.
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @NonNull
    @Override
    public ProductHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // This result-row layout differs from the cart row; every ID looked up in ProductHolder
        // must exist in it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_result_item, parent, false);
        return new ProductHolder(view);

    }

    public Context getContext() {
        return this.context;
    }


    @Override
    public void onBindViewHolder(@NonNull ProductHolder holder, int position) {
        Product product = productList.get(position);

        holder.productTitle.setText(product.getName());
        holder.productPlace.setText(product.getPlace());
        holder.productPrice.setText(product.getPrice());

        // The previous row's load is cleared and the placeholder set first because holders are
        // recycled. When the image string is empty, Glide is skipped and the placeholder stays
        // instead of an older row's image.
        Glide.with(getContext()).clear(holder.productImage);
        holder.productImage.setImageResource(R.drawable.shoply_circle);
        if (!product.getImage().equals("")) {
            Glide.with(getContext()).load(product.getImage()).into(holder.productImage);
        }
        boolean isExpanded = product.isExpanded();
        // Expansion lives on the Product, so it survives holder recycling and is restored on each
        // bind.
        holder.expandableLayout.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

        // Two helpers are created and two full table reads run on every bind of every row.
        SavedDatabaseHelper savedDatabaseHelper = new SavedDatabaseHelper(context);
        CartDatabaseHelper cartDatabaseHelper = new CartDatabaseHelper(context);
        Boolean isSaved = productExists(product, savedDatabaseHelper.getAllProducts());
        product.setSaved(isSaved);
        // Carted uses the same three-field match against the cart table, so a product can be saved
        // and carted at once.
        Boolean isCarted = productExists(product, cartDatabaseHelper.getAllProducts());
        product.setCarted(isCarted);

        if (isSaved) {
            holder.save.setImageResource(R.drawable.ic_bookmarked);
            holder.saveText.setText("Saved");
        } else {
            holder.saveText.setText("Save");
            holder.save.setImageResource(R.drawable.ic_not_bookmarked);
        }
        if (isCarted) {
            holder.cart.setImageResource(R.drawable.ic_cart_select);
            // The label reads "Remove" while carted because the next tap on the cart button
            // deletes the row.
            holder.cartText.setText("Remove");
        } else {
            holder.cartText.setText("Add to Cart");
            holder.cart.setImageResource(R.drawable.ic_cart_empty);
        }
    }

    /**
     * Used for both the saved and the cart tables despite the parameter name. It matches on exact
     * equality of price, place and name together, and returns false for an empty list. The stored
     * entries' fields must be non-null, since equals is called on them.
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

    /**
     * Settings.canVibrate is checked on every call, so turning the setting off takes effect
     * without recreating the adapter.
     */
    public void vibrate() {
        if (Settings.canVibrate(getContext())) {
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 50 milliseconds
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(50);
            }
        }
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    /**
     * Like the cart row but with a cart button and no delete button. All handlers look up the
     * product by getAdapterPosition() at click time because the holder is rebound to other rows.
     */
    public class ProductHolder extends RecyclerView.ViewHolder {
        TextView productTitle;
        TextView productPrice, cartText, saveText;
        TextView productPlace;
        ImageView productImage;
        ImageView cart, open, share, save;
        LinearLayout expandableLayout;
        CardView productLayout;

        public ProductHolder(@NonNull View itemView) {
            super(itemView);
            productImage = itemView.findViewById(R.id.product_list_item_image);
            productTitle = itemView.findViewById(R.id.product_list_title);
            productPrice = itemView.findViewById(R.id.product_list_price);
            productPlace = itemView.findViewById(R.id.product_list_place);
            open = itemView.findViewById(R.id.product_list_open);
            save = itemView.findViewById(R.id.product_list_save);
            share = itemView.findViewById(R.id.product_list_share);
            cart = itemView.findViewById(R.id.product_list_cart);
            cartText = itemView.findViewById(R.id.search_cart_result_text);
            saveText = itemView.findViewById(R.id.save_result_text);
            expandableLayout = itemView.findViewById(R.id.list_item_dropdown);
            productLayout = itemView.findViewById(R.id.result_cardItem);

            productLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Product product = productList.get(getAdapterPosition());
                    productList.get(getAdapterPosition()).setExpanded(!product.isExpanded());
                    // Rebinding applies the flipped expanded flag to the dropdown.
                    notifyItemChanged(getAdapterPosition());
                }
            });

            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Product currentProduct = productList.get(getAdapterPosition());
                    // The list entry and currentProduct are one object, so the isSaved() check
                    // below reads the already flipped value.
                    productList.get(getAdapterPosition()).setSaved(!currentProduct.isSaved());
                    SavedDatabaseHelper savedDatabaseHelper = new SavedDatabaseHelper(context);
                    if (currentProduct.isSaved()) {
                        // Guards against duplicate saved rows; the delete branch likewise skips
                        // products that are not stored.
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
                    notifyItemChanged(getAdapterPosition());
                }
            });

            cart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Product currentProduct = productList.get(getAdapterPosition());
                    // Example: a product not in the cart has isCarted false. It is flipped to
                    // true, the table scan finds no match, ADD_TO_CART is logged and the row is
                    // inserted. The rebind then finds it and shows "Remove".
                    productList.get(getAdapterPosition()).setCarted(!currentProduct.isCarted());
                    CartDatabaseHelper cartDatabaseHelper = new CartDatabaseHelper(context);
                    if (currentProduct.isCarted()) {
                        if (!productExists(currentProduct, cartDatabaseHelper.getAllProducts())) {
                            Bundle bundle = new Bundle();
                            bundle.putString("log_description", "added item to cart");
                            mFirebaseAnalytics.logEvent("ADD_TO_CART", bundle);
                            cartDatabaseHelper.insertProduct(currentProduct);
                        }
                    } else {
                        if (productExists(currentProduct, cartDatabaseHelper.getAllProducts())) {
                            Bundle bundle = new Bundle();
                            bundle.putString("log_description", "Removed item from cart");
                            mFirebaseAnalytics.logEvent("REMOVE_FROM_CART", bundle);
                            cartDatabaseHelper.deleteRow(currentProduct);
                        }
                    }
                    // Rebinding re-reads the cart table, so the icon and label follow the
                    // database.
                    notifyItemChanged(getAdapterPosition());
                }
            });

            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("log_description", "opened product to website");
                    mFirebaseAnalytics.logEvent("OPEN_ITEM_LINK", bundle);
                    // Runs after logging and before the browser launch; only the open action
                    // vibrates, not share, save or cart.
                    vibrate();
                    Product currentProduct = productList.get(getAdapterPosition());
                    // The link is parsed as stored and handed to whichever app handles ACTION_VIEW
                    // for it.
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

                    Product currentProduct = productList.get(getAdapterPosition());
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // Same share text as the cart row: the name, a newline, then the link.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, currentProduct.getName() + "\n" + currentProduct.getLink());
                    shareIntent.setType("text/plain");
                    // The chooser forces the app picker every time instead of reusing a default
                    // app.
                    getContext().startActivity(Intent.createChooser(shareIntent, "Share"));
                }
            });

        }
    }
}
