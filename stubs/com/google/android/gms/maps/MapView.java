package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Maps stand-in (the map renderer is not rebuilt): a plain area centred on its markers, each drawn
 * as a red dot with its coordinates.
 */
public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xC8, 0xE6, 0xC9));
        paint.setTextSize(32);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (MarkerOptions marker : map.markers) {
            paint.setColor(Color.RED);
            // All markers drawn centred; Maps places each at its position.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, 16, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(marker.getPosition().toString(), 16, getHeight() - 16, paint);
        }
    }
}
