/*
 * Builds the auto-translate settings dialog from a TranslationLanguages instance: a checkbox turns
 * translation on and shows or hides the language section, a spinner sets the target language as
 * soon as an entry is picked, and a multi-choice list marks languages to ignore. The ignore list
 * is written back only when the dialog is dismissed, after which the public listener is told. Both
 * adapters list getAll() in order, so a row position is also an index into that list.
 */
package com.evsanor.pressreader.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.evsanor.pressreader.android.core.TranslationLanguages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TranslationLanguageDialog extends Dialog {
    private TranslationLanguages translationLanguages = new TranslationLanguages();
    private CheckBox chEnabled;
    private ViewGroup translateLayout;
    private Spinner spLanguages;
    private ListView list;
    public Listener listener;
    /**
     * name2ISO codes from the stored ignore list, used to pre-check rows.
     */
    private HashSet<String> ignoreLanguage;

    public TranslationLanguageDialog(Context context) {
        super(context);
        setTitle(R.string.autotranslate);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.translate_language, null);
        chEnabled = (CheckBox) view.findViewById(R.id.chEnabled);
        translateLayout = (ViewGroup) view.findViewById(R.id.translateLayout);
        spLanguages = (Spinner) view.findViewById(R.id.spLanguages);
        list = (ListView) view.findViewById(R.id.list);
        {
            ignoreLanguage = new HashSet<String>();
            for (String language : translationLanguages.getIgnoreLanguageList()) {
                ignoreLanguage.add(language);
            }
        }
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
            for (TranslationLanguages.Translation item : translationLanguages.getAll())
                adapter.addAll(item.displayName);
            spLanguages.setAdapter(adapter);
            // A spinner position equals an index in getAll(), so the current language is selected
            // by its index.
            spLanguages.setSelection(translationLanguages.getAll().indexOf(translationLanguages.getCurrent()));
            spLanguages.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    translationLanguages.setCurrent(translationLanguages.getAll().get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        {
            chEnabled.setChecked(translationLanguages.isEnabled());
            // The language section is hidden whenever translation is off, both at start and on
            // every toggle.
            translateLayout.setVisibility(translationLanguages.isEnabled() ? View.VISIBLE : View.GONE);
            chEnabled.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    translationLanguages.setEnabled(isChecked);
                    translateLayout.setVisibility(translationLanguages.isEnabled() ? View.VISIBLE : View.GONE);
                }
            });
        }
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_multichoice);
            List<TranslationLanguages.Translation> translationList = translationLanguages.getAll();
            for (TranslationLanguages.Translation item : translationList) {
                adapter.addAll(item.displayName);
            }
            // Rows can be checked independently; each starts checked when its name2ISO code is in
            // the ignore set.
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            list.setAdapter(adapter);
            for (int i = 0; i < translationList.size(); i++) {
                list.setItemChecked(i, ignoreLanguage.contains(translationList.get(i).name2ISO));
            }
        }
        setContentView(view);
        // The dialog's single dismiss-listener slot is used for saving the ignore list, so callers
        // hook in through the public listener field; another setOnDismissListener call would
        // replace the saving.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                List<TranslationLanguages.Translation> translationIgnore = new ArrayList<TranslationLanguages.Translation>();
                SparseBooleanArray checkedItems = list.getCheckedItemPositions();
                if (checkedItems != null) {
                    for (int i = 0; i < checkedItems.size(); ++i) {
                        // getCheckedItemPositions can keep false entries for rows that were
                        // unchecked, so only true values count; keys are row positions mapped back
                        // through getAll().
                        if (checkedItems.valueAt(i))
                            translationIgnore.add(translationLanguages.getAll().get(checkedItems.keyAt(i)));
                    }
                }
                // Runs on any dismissal, so the saved list matches the checkboxes, and is empty
                // when nothing is checked.
                translationLanguages.setIgnoreLanguage(translationIgnore);
                if (listener != null)
                    listener.onDismiss(dialog);
            }
        });
    }

    /**
     * Dismiss callback, run after the ignore list has been saved.
     */
    public interface Listener extends DialogInterface.OnDismissListener {
    }
}
