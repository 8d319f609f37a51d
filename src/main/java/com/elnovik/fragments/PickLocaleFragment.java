package com.elnovik.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elnovik.R;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;

import java.util.ArrayList;
import java.util.List;

/**
 * Language picker shown over the screen (FragmentHandler.showPickLocaleFragment adds it to
 * R.id.window_container on the back stack). Lists the shipped locales by their native names; a tap
 * switches the content locale through LocaleManager and closes the picker.
 */
public class PickLocaleFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pick_locale, container, false);
        // Taps on the dimmed background close the picker; taps on the list stay in it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        final LocaleManager localeManager = LocaleManager.getInstance();
        final List<SourceLocale> locales = localeManager.getAvailableLocales();
        List<String> names = new ArrayList<>();
        int current = -1;
        for (int i = 0; i < locales.size(); i++) {
            SourceLocale locale = locales.get(i);
            names.add(locale.getNativeLang());
            if (locale.getLang().equals(localeManager.getCurrentLocale().getLang())) {
                current = i;
            }
        }

        ListView listView = (ListView) view.findViewById(R.id.locale_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
        if (current != -1) {
            listView.setItemChecked(current, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                localeManager.setLocale(locales.get(position).getLang(), getActivity());
                close();
            }
        });
        return view;
    }

    private void close() {
        if (isAdded()) {
            getFragmentManager().popBackStack();
        }
    }
}
