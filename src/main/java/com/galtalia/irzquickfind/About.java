/*
 * Builds the About screen: the layout is inflated in onCreateView, and each onStart builds an HTML
 * string of a version line and a build line, then the lines of a raw resource. The result goes
 * into a TextView with clickable links.
 */
package com.galtalia.irzquickfind;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class About extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        String text = App.f("%s \u2014 %s<br>%s \u2014 %s<br><br>", getString(R.string.tvVersion), "2.2",
                getString(R.string.tvVersionBuiltOn), Time.getTime(1459293533613L, 6));
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.about)));
            String s;
            // readLine drops line ends, so the resource's lines are joined with nothing between
            // them, and any breaks must be HTML tags in the resource.
            while ((s = in.readLine()) != null) {
                text += s;
            }
            in.close();
        } catch (Exception e) {
            App.e(e);
        }
        TextView tvAboutInfo = (TextView) getActivity().findViewById(R.id.tvAboutInfo);
        tvAboutInfo.setText(Html.fromHtml(text));
        // Without LinkMovementMethod the anchors produced by Html.fromHtml would show but not
        // respond to taps.
        tvAboutInfo.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
