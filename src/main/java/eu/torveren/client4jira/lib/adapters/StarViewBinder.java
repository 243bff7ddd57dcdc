/*
 * Draws the R.id.star ImageView as on or off from a numeric column, picking dark or light star
 * drawables from the theme preference when the binder is built.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter.ViewBinder;

import eu.torveren.client4jira.R;

public class StarViewBinder implements ViewBinder {

	private final int starViewId;
	private final Drawable starOnDrawable;
	private final Drawable starOffDrawable;

	public StarViewBinder(Context context) {
		starViewId = R.id.star;
		// The theme preference defaults to false, so light drawables are used until it is set to
		// true.
		final boolean dark = PreferenceManager
				.getDefaultSharedPreferences(context).getBoolean(
						context.getString(R.string.pk_ui_theme), false);

		// Drawables are loaded once here, so a theme change only takes effect in a newly built
		// binder.
		Resources r = context.getResources();
		if (dark) {
			starOnDrawable = r.getDrawable(R.drawable.btn_star_on_normal_holo_dark);
			starOffDrawable = r.getDrawable(R.drawable.btn_star_off_normal_holo_dark);
		} else {
			starOnDrawable = r.getDrawable(R.drawable.btn_star_on_normal_holo_light);
			starOffDrawable = r.getDrawable(R.drawable.btn_star_off_normal_holo_light);
		}
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Every other view returns false and is left to other binders or the adapter.
		if (view.getId() != starViewId) {
			return false;
		}
		// 0 shows the off star; any other value, including negatives, shows the on star. The view
		// is cast without a type check, so the star id must be an ImageView.
		if (cursor.getShort(columnIndex) == 0) {
			((ImageView) view).setImageDrawable(starOffDrawable);
		} else {
			((ImageView) view).setImageDrawable(starOnDrawable);
		}
		return true;
	}

}
