/*
 * Adapts a list of Recording objects into two-line rows and marks at most one row as selected,
 * whose icon reflects the playback state. setSelection stores the position and triggers a rebind;
 * getView then applies the selected look, records that row's icon in currentpic and picks the icon
 * from the paused and recording flags. pauseAnimation, resumeAnimation, recordAnimation and
 * stopAnimation set those flags and swap the icon in currentpic directly, so no rebind is needed.
 * The flags also decide the icon the next time getView binds the selected position.
 */
package name.markus.droesser.tapeatalk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import name.markus.droesser.tapeatalkpro.R;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class DoubleRowSelectableArrayAdapter extends ArrayAdapter<Recording> {

    /**
     * Idle icon for unselected rows; the other icons are single instances that are handed to
     * whichever row is selected.
     */
    Drawable mic_idle, bluedot;
    private int resource;
    /**
     * Integer.MIN_VALUE means nothing is selected; no adapter position can equal it, so getView
     * then binds every row as unselected.
     */
    private int selection = Integer.MIN_VALUE;
    /**
     * Icon view of the selected row as last bound by getView. Rows are recycled; getView drops it
     * when it binds this view to another item.
     */
    ImageView currentpic;
    Drawable musicicon;
    AnimationDrawable equalizer_animation;
    Drawable pause, record;
    ListView listview;
    /**
     * The four animation methods keep these flags mutually exclusive; getView tests paused before
     * recording.
     */
    boolean paused = false;
    boolean recording = false;

    /**
     * The equalizer, pause and record drawables are tinted once with the theme colour; mic_idle is
     * left untinted.
     */
    public DoubleRowSelectableArrayAdapter(Context ctx, int rscsLayout, List<Recording> objects, ListView lv) {
        super(ctx, rscsLayout, objects);

        this.listview = lv;
        this.resource = rscsLayout;

        mic_idle = ContextCompat.getDrawable(ctx, R.drawable.musicicon_8bit);
        equalizer_animation = (AnimationDrawable) ContextCompat.getDrawable(ctx, R.drawable.equalizer_animation);
        TypedValue eqColor = new TypedValue();
        // resolveRefs is true, so eqColor.data holds the final colour rather than a reference to
        // another attribute.
        ctx.getTheme().resolveAttribute(R.attr.colorEqualizerAnimation, eqColor, true);
        equalizer_animation.setColorFilter(eqColor.data, PorterDuff.Mode.SRC_IN);
        pause = ContextCompat.getDrawable(ctx, R.drawable.paused_animation_24x26);
        pause.setColorFilter(eqColor.data, PorterDuff.Mode.SRC_IN);
        record = ContextCompat.getDrawable(ctx, R.drawable.record_item_24x26);
        record.setColorFilter(eqColor.data, PorterDuff.Mode.SRC_IN);
    }

    void setSelection(int pos) {

        // With no previous selection there is no highlighted icon to reset.
        if(selection==Integer.MIN_VALUE)
            currentpic = null;

        // The old icon is set to idle here at once; the rebind below then draws the icon for the
        // new position.
        if(currentpic!=null) {
            Drawable maybeani = currentpic.getDrawable();
            AnimationDrawable ani = maybeani instanceof AnimationDrawable ? (AnimationDrawable) maybeani : null;
            if (ani != null && ani.isRunning())
                ani.stop();
            currentpic.setImageDrawable(mic_idle);

        }

        selection = pos;
        notifyDataSetChanged();
    }

    public void pauseAnimation() {
        recording = false;
        paused = true;

        // With no bound selected row, only the flags change, and getView shows the pause icon on
        // the next bind.
        if(currentpic!=null && selection != Integer.MIN_VALUE) {
            Drawable maybeani = currentpic.getDrawable();
            AnimationDrawable ani = maybeani instanceof AnimationDrawable ? (AnimationDrawable) maybeani : null;
            if (ani != null && ani.isRunning())
                ani.stop();
            currentpic.setImageDrawable(pause);
        }
    }

    public void resumeAnimation() {
        recording = false;
        paused = false;

        if(currentpic!=null && selection != Integer.MIN_VALUE) {
            currentpic.setImageDrawable(equalizer_animation);
            // The cast holds because equalizer_animation was just set on the view.
            currentpic.onWindowFocusChanged(true);
            ((AnimationDrawable) currentpic.getDrawable()).start();
        }
    }

    public void recordAnimation() {
        recording = true;
        paused = false;
        if(selection != Integer.MIN_VALUE && currentpic!=null)
            currentpic.setImageDrawable(record);
    }

    /**
     * The selection is kept, so with both flags false the next bind of the selected position
     * starts the equalizer again.
     */
    public void stopAnimation() {
        recording = false;
        paused = false;
        if(currentpic!=null)
            currentpic.setImageDrawable(mic_idle);
    }

    int getSelection() {
        return selection;
    }

    /**
     * Linear scan returning the first row whose name matches, or -1; for names [a, b, c], "b"
     * gives 1.
     */
    int getIndex(String name) {
            for(int i=0; i<getCount(); i++)
                if(getItem(i).getName().equals(name))
                    return i;
        return -1;
    }

    /**
     * Matches items by name and removes them through ArrayAdapter.remove, then refreshes the list.
     */
    void removeRecording(String name) {
        for(int i=0; i<getCount(); i++)
            if (getItem(i).getName().equals(name))
                this.remove(getItem(i));
        notifyDataSetChanged();

    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        View row = view;

        // A recycled row is reused as is; only a null view is inflated from the layout given to
        // the constructor.
        if (row == null) {
            LayoutInflater layoutInflater;
            layoutInflater = LayoutInflater.from(getContext());
            row = layoutInflater.inflate(resource, null);
        }

        if (pos == selection) {
            row.setSelected(true);
            row.setPressed(true);

            ImageView pic = (ImageView) row.findViewById(R.id.musicicon);
            // Remembered so that the animation methods can change this icon without another bind.
            currentpic = pic;

            Drawable maybeani = pic.getDrawable();
            AnimationDrawable ani = maybeani instanceof AnimationDrawable ? (AnimationDrawable) maybeani : null;
            if (ani != null && ani.isRunning())
                ani.stop();
            // Icon order: pause if paused, else record if recording, else the running equalizer
            // for playback.
            if(paused)
                pic.setImageDrawable(pause);
            else if(recording) {
                pic.setImageDrawable(record);
            }
            else {
                pic.setImageDrawable(equalizer_animation);
                pic.onWindowFocusChanged(true);
                ((AnimationDrawable) pic.getDrawable()).start();
            }
        } else {
            row.setSelected(false);
            row.setPressed(false);
            ImageView pic = (ImageView) row.findViewById(R.id.musicicon);
            if (pic == currentpic)
                currentpic = null;
            Drawable maybeani = pic.getDrawable();
            AnimationDrawable ani = maybeani instanceof AnimationDrawable ? (AnimationDrawable) maybeani : null;
            if (ani != null && ani.isRunning())
                ani.stop();
            ((ImageView) row.findViewById(R.id.musicicon)).setImageDrawable(mic_idle);
        }

        Recording curr = getItem(pos);

        ((TextView) row.findViewById(R.id.label)).setText(curr.getName());

        // Detail fields are filled only when all five display strings are non-empty; otherwise
        // they are cleared so a recycled row keeps no text from its previous item.
        if(curr.isFullDataset()) {
            ((TextView) row.findViewById(R.id.length)).setText(curr.getLength());
            ((TextView) row.findViewById(R.id.date)).setText(curr.getDate());
            ((TextView) row.findViewById(R.id.quality)).setText(curr.getQuality());
            ((TextView) row.findViewById(R.id.size)).setText(curr.getSize());
        }
        else {
            ((TextView) row.findViewById(R.id.length)).setText("");
            ((TextView) row.findViewById(R.id.date)).setText("");
            ((TextView) row.findViewById(R.id.quality)).setText("");
            ((TextView) row.findViewById(R.id.size)).setText("");
        }

        return row;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
