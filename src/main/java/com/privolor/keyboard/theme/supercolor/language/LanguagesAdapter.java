/*
 * Binds LanguageItem rows and reports taps through a PublishSubject. The adapter only reads each
 * item's selected flag and never changes it or refreshes rows itself, so whoever flips the flags
 * must notify the adapter for the check mark to move.
 */
package com.privolor.keyboard.theme.supercolor.language;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.theme.supercolor.R;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Rows of the language picker: the language name with a check mark on the selected item. Taps are
 * published as positions; the fragment decides what is selected.
 */
public class LanguagesAdapter extends RecyclerView.Adapter<LanguagesAdapter.ViewHolder> {
    private final List<LanguageItem> items;
    /**
     * A PublishSubject keeps nothing, so taps made before getSelection is subscribed are lost.
     */
    private final PublishSubject<Integer> selection = PublishSubject.create();

    public LanguagesAdapter(List<LanguageItem> items) {
        this.items = items;
    }

    public Observable<Integer> getSelection() {
        return selection;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_language, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LanguageItem item = items.get(position);
        holder.name.setText(item.name);
        holder.itemView.setSelected(item.selected);
        // INVISIBLE keeps the check mark's space, so names stay aligned whether or not a row is
        // selected.
        holder.check.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
        // The position is read at tap time rather than captured at bind, so a row that has moved
        // reports its current place; during removal it can be RecyclerView.NO_POSITION (-1).
        holder.itemView.setOnClickListener(v -> selection.onNext(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView check;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.item_language_name);
            check = itemView.findViewById(R.id.item_language_check);
        }
    }
}
