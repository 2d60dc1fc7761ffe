/*
 * Lists the languages of the active service's catalog. Each row hides the flag and shows the
 * language name and its newspaper count. The language list is fetched in the constructor with
 * retries. The count is computed the first time a row is bound and is stored on the Language
 * object itself.
 */
package com.evsanor.pressreader.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.GlobalConfiguration;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.CatalogBase;

import java.util.List;

public class LanguagesListAdapter extends BaseAdapter {

    /**
     * Number of attempts the constructor makes to fetch the language list.
     */
    private static final int RETRY_COUNT = 3;

    private final Context mContext;
    private List<CatalogBase.Language> mLanguages = null;


    public LanguagesListAdapter(Context context) {
        super();
        mContext = context;

        // Asks the catalog again until it returns a non-null list; if all three attempts fail, the
        // list stays null and the adapter reports zero rows.
        for (int i = 0; i < RETRY_COUNT; i++) {
            mLanguages = Catalog.getCatalog(Service.getActive()).getLanguages();
            if (mLanguages != null) {
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return (mLanguages == null) ? 0 : mLanguages.size();
    }

    @Override
    public Object getItem(int position) {
        return (mLanguages == null) ? null : mLanguages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0, so the adapter offers no stable ids.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mLanguages == null) {
            return null;
        }

        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // The flag picks grid or list layout; a recycled convertView is reused without
            // checking which one it is.
            int resource = GlobalConfiguration.GRID_VIEW_SUPPORT ? R.layout.country_grid_item: R.layout.country_list_item;
            view = inflater.inflate(resource, parent, false);
        }

        CatalogBase.Language language = mLanguages.get(position);
        view.findViewById(R.id.country_flag).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.country_name)).setText(language.Name);
        // A count of 0 is treated as not yet computed, so a language that really has no newspapers
        // is looked up again on every bind.
        if (language.NewspaperCount == 0) {
            CatalogBase catalog = Catalog.getCatalog(Service.getActive());
            language.NewspaperCount = catalog.getNewspapersCountByLanguage(language.Name);
        }
        ((TextView)view.findViewById(R.id.country_count)).setText(String.format("%d", language.NewspaperCount));

        return view;
    }
}
