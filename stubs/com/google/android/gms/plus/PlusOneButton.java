// Stand-in for the +1 sign-in service's button (the service is not served here): a plain "+1" button
// that, once armed with a URL, hands its listener an intent to view that URL when clicked.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class PlusOneButton extends Button {

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
    }

    /** Arms the button for a URL. */
    public void a(final String url, final b listener) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.a(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
