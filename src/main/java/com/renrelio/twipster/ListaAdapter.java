/*
 * Turns a list of Mensaje entries into timeline rows. Each row shows the name, "@" plus the alias,
 * the text with @, # and link tokens in a highlight colour, a rounded avatar decoded from Base64,
 * a faint marker for tweets with a picture, and an optional "Retweeted by" strip. getView reuses
 * recycled rows and sets every one of these views on each call, so a reused row never keeps values
 * from another tweet.
 */
package com.renrelio.twipster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ListaAdapter extends BaseAdapter implements OnClickListener {
	private Context context;
	/**
	 * The caller's list is kept by reference, so changes to it show once the list view asks for
	 * rows again.
	 */
	private ArrayList<Mensaje> listadoRegistros;

	  public ListaAdapter(Context context,
	                                ArrayList<Mensaje> listadoRegistros) {
	    this.context = context;
	    this.listadoRegistros = listadoRegistros;
	  }

	  @Override
	  public int getCount() {
	    return listadoRegistros.size();
	  }

	  @Override
	  public Object getItem(int position) {
	    return listadoRegistros.get(position);
	  }

	  @Override
	  public long getItemId(int position) {
	    // The position serves as the id, so ids are not stable when entries are inserted or
	    // removed.
	    return position;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup viewGroup) {
	    Mensaje entry = listadoRegistros.get(position);
	    if (convertView == null) {
	      LayoutInflater inflater = 
	        (LayoutInflater)context.getSystemService
	          (Context.LAYOUT_INFLATER_SERVICE);

	      convertView = inflater.inflate(R.layout.lista_row, null);
	    }

	    TextView tvNombre = (TextView)convertView.findViewById(R.id.textNombre);
	    tvNombre.setText(entry.getNombre());

	    TextView tvNick = (TextView)convertView.findViewById(R.id.textNick);
	    tvNick.setText("@" + entry.getAlias());
	    
	    ImageView imgPic = (ImageView) convertView.findViewById(R.id.img_Pic);
	    
	    // "NO" marks a tweet without a picture. Alpha 0.45 shows the marker faintly, and alpha 0
	    // hides it while keeping its space in the row.
	    if(!entry.getPicture().equals("NO")){
	    	imgPic.setAlpha(0.45f);
	    }else{
	    	imgPic.setAlpha(0f);	
	    }
	    
	    TextView tvContenido = (TextView)convertView.findViewById(R.id.txtContenido);

	    
	    String[] arrayContenido= entry.getTexto().split(" ");
	    String textHTML = "";

	    for(int i=0; i< arrayContenido.length; i++){
	    	if(arrayContenido[i].startsWith("@") || arrayContenido[i].startsWith("#") || arrayContenido[i].startsWith("http://") || arrayContenido[i].startsWith("https://")){
	    		textHTML = textHTML + " " +  "<font color=#4bd9bf>" + TextUtils.htmlEncode(arrayContenido[i]) + "</font>";
	    	}else{
	    		textHTML = textHTML + " " +  "<font color=#526e83>" + TextUtils.htmlEncode(arrayContenido[i]) + "</font>";
	    	}
	    }
	    	
	    tvContenido.setText(Html.fromHtml(textHTML));

	    // getAliasImageUrl supplies Base64 text, which is decoded here the same way as the avatar
	    // in Detalle.
	    byte imageAsBytes[] = Base64.decode(entry.getAliasImageUrl().getBytes(), Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
	    
	    ImageView imagenAlias = (ImageView)convertView.findViewById(R.id.imageView1);
	    // A bitmap that cannot be decoded shows the layout's placeholder, so a recycled row does not
	    // keep the previous tweet's avatar.
	    if (bitmap != null) {       
	    	imagenAlias.setImageBitmap(GetCurveImage(bitmap)); 
	      } else {
	    	imagenAlias.setImageResource(R.drawable.sin_imagen);
	      }
	    
	    TextView txtRT = (TextView)convertView.findViewById(R.id.txtRT);
	    // "SI" shows the retweeter's name and gives the strip a height of 18 dp; any other value
	    // empties the text and collapses the strip to 0.
	    if(entry.getIsRT().equals("SI")){
	    	txtRT.setText("Retweeted by: " + entry.getUsuarioRT());
	    	
	    	int valuePX=18;
	    	// applyDimension converts 18 dp to pixels using the screen density and the cast
	    	// truncates it, so a density of 1.5 gives 27 px.
	    	int valueDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP , valuePX, convertView.getResources().getDisplayMetrics() );
			LinearLayout layout =(LinearLayout)  convertView.findViewById(R.id.linearLayout);
	        LayoutParams params = layout.getLayoutParams();
	        params.width = params.width;
	        params.height = valueDP;
	        layout.setLayoutParams(params);
	        
	    }else { 
	    	txtRT.setText("");
	    	
	    	int valuePX=0;
	    	int valueDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP , valuePX, convertView.getResources().getDisplayMetrics() );
			LinearLayout layout =(LinearLayout) convertView.findViewById(R.id.linearLayout);
	        LayoutParams params = layout.getLayoutParams();
	        params.width = params.width;
	        params.height = valueDP;
	        layout.setLayoutParams(params);

	    }

	    return convertView;
	  }

	  /**
	   * The method is empty, so registering this adapter as a click listener has no effect.
	   */
	  @Override
	  public void onClick(View view) {
	  }
	  
	/**
	 * Same rounded-corner masking as Detalle.GetCurveImage: a 3 px radius mask is applied with
	 * DST_IN to a copy, and the source bitmap is left unchanged.
	 */
	public static Bitmap GetCurveImage(Bitmap bitmap){
         final int w = bitmap.getWidth(), h = bitmap.getHeight();
         final int r = 3;
         final Bitmap round = Bitmap.createBitmap(w, h, Config.ARGB_8888);
         final Canvas canvas = new Canvas(round);
         final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
         paint.setColor(0xffff0000);
         canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);

         paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
         Bitmap croppedImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
         Canvas canvasRect = new Canvas(croppedImage);
         canvasRect.drawBitmap(bitmap, 0, 0, null);
         canvasRect.drawBitmap(round, 0, 0, paint);
         return croppedImage;
	}
}
