/*
 * Builds a local photo browser over the device's MediaStore images: a title, a count line, a month
 * spinner, a message with a permission button, and a four-column grid. refresh() queries on a
 * background thread, sorts newest first and rebuilds the month list on the main thread;
 * filterPhotos then narrows `all` into `shown`, which the grid adapter reads. Thumbnails load on a
 * small bounded pool into an LRU cache keyed by photo id. Tapping a cell opens a fullscreen viewer
 * that decodes a larger preview on its own executor and supports zoom, pan, swipe and delete. The
 * generation counter and the closed flag make late background results get dropped; close() shuts
 * all executors down, so it must come last.
 */
package cn.pelbenor.cloudphoto

import android.app.Activity
import android.app.Dialog
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * onPermission runs when the grant button is tapped. onDelete receives the photo's uri and a
 * callback that it must call with whether the delete happened; on true, while the viewer is still
 * showing, the viewer closes and the gallery rescans.
 */
class LocalGallery(private val activity: Activity, private val onPermission: () -> Unit, private val onDelete: (Uri, (Boolean) -> Unit) -> Unit) {
  /**
   * takenAt is in milliseconds; month is the "yyyy-MM" key the filter compares, and monthLabel is
   * the text shown in the spinner and cell descriptions.
   */
  data class Photo(val id: Long, val uri: Uri, val name: String, val mime: String, val takenAt: Long, val month: String, val monthLabel: String)

  /**
   * generation rises on every refresh and on close; a scan whose captured number no longer matches
   * discards its result.
   */
  private val main = Handler(Looper.getMainLooper()); private val scan = Executors.newSingleThreadExecutor()
  private val previews = Executors.newSingleThreadExecutor(); private var generation = 0; private var closed = false; private var previewDialog: Dialog? = null
  /**
   * Three threads and a queue of 60; when the queue is full the oldest queued load is dropped, not
   * the new one. A cell whose load was dropped stays blank until getView runs for it again and
   * misses the cache.
   */
  private val thumbs = ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, LinkedBlockingQueue(60), ThreadPoolExecutor.DiscardOldestPolicy())
  /**
   * sizeOf returns byteCount, so the limit is 24 MiB of bitmap memory rather than a number of
   * entries. months pairs a key with its label; index 0, with the empty key, means all dates.
   */
  private val cache = object : LruCache<Long, Bitmap>(24 * 1024 * 1024) { override fun sizeOf(key: Long, value: Bitmap) = value.byteCount }; private var all = listOf<Photo>(); private var shown = listOf<Photo>(); private var months = listOf("" to "全部日期")
  /**
   * Created before the view so the GridView below can bind to it.
   */
  private val photoAdapter = createAdapter()
  private val count = TextView(activity); private val monthFilter = Spinner(activity); private val message = TextView(activity); private val grant = Button(activity)
  val view = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE)
    addView(LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(16),dp(15),dp(16),dp(9))
      addView(TextView(activity).apply { text = "本地照片"; textSize = 23f; setTextColor(Color.rgb(40,74,54)); setTypeface(null, android.graphics.Typeface.BOLD) })
    })
    addView(count.apply { text = "正在读取本地照片…"; textSize = 13f; setTextColor(Color.rgb(105,125,112)); setPadding(dp(16),0,dp(16),dp(9)) })
    addView(LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12),0,dp(12),dp(9))
      addView(monthFilter, LinearLayout.LayoutParams(0, dp(44), 1f))
      addView(TextView(activity).apply { text = "拍摄时间 ↓"; textSize = 12f; setTextColor(Color.rgb(105,125,112)) })
    })
    addView(message.apply { gravity = Gravity.CENTER; textSize = 14f; setTextColor(Color.rgb(105,125,112)); setPadding(dp(20),dp(28),dp(20),dp(16)) })
    addView(grant.apply { text = "授权访问手机照片"; isAllCaps = false; visibility = View.GONE; setOnClickListener { onPermission() } }, LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })
    addView(GridView(activity).apply { numColumns = 4; horizontalSpacing = dp(3); verticalSpacing = dp(3); setPadding(0,0,0,0); setClipToPadding(false); stretchMode = GridView.STRETCH_COLUMN_WIDTH
      adapter = photoAdapter; setOnItemClickListener { _, _, pos, _ -> openPhoto(pos) }
    }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    // Fires on user choice and also after refresh swaps the adapter and sets the selection; both
    // paths re-run the filter.
    monthFilter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>?, child: View?, position: Int, id: Long) { filterPhotos() }
      override fun onNothingSelected(parent: AdapterView<*>?) { filterPhotos() }
    }
  }

  /**
   * Converts dp to pixels, truncating; for example density 2.75 turns dp(16) into 44.
   */
  private fun dp(value:Int)=(value*activity.resources.displayMetrics.density).toInt()
  /**
   * requestId is taken before the permission check, so even the no-access path invalidates a scan
   * still running. Without readable access the lists are cleared and no scan is started.
   */
  fun refresh(){ val requestId=++generation; if(!Settings.hasReadablePhotoAccess(activity)){ all=emptyList(); shown=emptyList(); photoAdapter.notifyDataSetChanged(); count.text="手机照片"; message.text="授权照片访问后，即可先浏览本地相册。"; message.visibility=View.VISIBLE; grant.visibility=View.VISIBLE; return }
    // With readable but not full access the button stays visible, relabeled for managing
    // permissions. The loading message appears only when nothing is loaded yet, so a rescan keeps
    // the current grid on screen.
    grant.text="管理照片权限"; grant.visibility=if(Settings.hasFullPhotoAccess(activity))View.GONE else View.VISIBLE; if(all.isEmpty()){ message.text="正在读取本地照片…"; message.visibility=View.VISIBLE }
    // Any exception from the query becomes null, which shows the failure message and keeps the
    // previous list. Results are ignored after close or when a newer refresh has started.
    scan.execute{ val loaded=try{queryPhotos()}catch(e:Exception){null}; main.post{ if(closed||requestId!=generation) return@post; if(loaded==null){message.text="读取本地照片失败，请检查照片权限。";message.visibility=View.VISIBLE;return@post}
      // The selected key is read before the adapter is replaced so the same month can be
      // reselected. distinctBy keeps the first photo of each month and `all` is already sorted
      // newest first, so the months appear newest first.
      all=loaded; val previous=months.getOrNull(monthFilter.selectedItemPosition)?.first.orEmpty(); months=listOf("" to "全部日期")+all.distinctBy{it.month}.map{it.month to it.monthLabel}; monthFilter.adapter=ArrayAdapter(activity,android.R.layout.simple_spinner_dropdown_item,months.map{it.second})
      // A month that no longer exists gives index -1, coerced to 0, which selects all dates.
      monthFilter.setSelection(months.indexOfFirst{it.first==previous}.coerceAtLeast(0)); filterPhotos() } } }

  /**
   * Runs on the scan thread; a null cursor from the resolver yields an empty list.
   */
  private fun queryPhotos(): List<Photo> { val collection=MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val projection=arrayOf(MediaStore.Images.Media._ID,MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media.MIME_TYPE,MediaStore.Images.Media.DATE_TAKEN,MediaStore.Images.Media.DATE_ADDED,MediaStore.Images.Media.DATE_MODIFIED)
    // Both formatters are created per call, so each scan uses its own instances.
    val list=mutableListOf<Photo>(); val monthFormat=SimpleDateFormat("yyyy-MM",Locale.US); val labelFormat=SimpleDateFormat("yyyy年M月",Locale.CHINA)
    activity.contentResolver.query(collection,projection,null,null,null)?.use{c->
      val id=c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);val name=c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);val mime=c.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
      val taken=c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);val added=c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);val modified=c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
      // DATE_TAKEN is already in milliseconds while DATE_ADDED and DATE_MODIFIED are in seconds,
      // hence the *1000. The first positive of taken, added and modified wins; for example taken
      // null and added 5 gives 5000. If none is positive the photo gets Date(0) and is grouped
      // under that month in the device's time zone.
      while(c.moveToNext()){ val photoId=c.getLong(id); val takenAt=if(c.isNull(taken))0L else c.getLong(taken); val addedAt=if(c.isNull(added))0L else c.getLong(added)*1000; val modifiedAt=if(c.isNull(modified))0L else c.getLong(modified)*1000; val actual=listOf(takenAt,addedAt,modifiedAt).firstOrNull{it>0}?:0L; val date=Date(actual); list.add(Photo(photoId,ContentUris.withAppendedId(collection,photoId),c.getString(name)?:"照片",c.getString(mime)?:"image/*",actual,monthFormat.format(date),labelFormat.format(date))) }
    }
    // Equal times are ordered by the larger id first, so the order does not depend on cursor
    // order.
    return list.sortedWith(compareByDescending<Photo>{it.takenAt}.thenByDescending{it.id}) }

  /**
   * The empty key shows everything. With a month chosen, the count line shows its label and the
   * count; otherwise it shows the access scope and a note that depends on full access. The message
   * is shown only when the filtered list is empty.
   */
  private fun filterPhotos(){ val month=months.getOrNull(monthFilter.selectedItemPosition)?.first.orEmpty(); shown=if(month.isEmpty())all else all.filter{it.month==month}; photoAdapter.notifyDataSetChanged(); val full=Settings.hasFullPhotoAccess(activity); val scope=if(full)"本地" else "已授权"; count.text=if(month.isNotEmpty())"${months.firstOrNull{it.first==month}?.second.orEmpty()} · ${shown.size} 张" else "$scope ${shown.size} 张 · ${if(full)"新照片将在 Wi-Fi 下备份" else "自动备份需完整权限"}"; message.text=if(shown.isEmpty())"这个日期没有照片" else ""; message.visibility=if(shown.isEmpty())View.VISIBLE else View.GONE }

  /**
   * Reads `shown` on every call, so every reassignment of `shown` must be followed by
   * notifyDataSetChanged.
   */
  private fun createAdapter()=object:BaseAdapter(){ override fun getCount()=shown.size; override fun getItem(position:Int)=shown[position]; override fun getItemId(position:Int)=shown[position].id
    // Only SquareImage views are reused; anything else gets a fresh cell.
    override fun getView(position:Int,reuse:View?,parent:android.view.ViewGroup):View{ val photo=shown[position]; val image=(reuse as? SquareImage) ?: SquareImage(activity).apply{scaleType=ImageView.ScaleType.CENTER_CROP;setBackgroundColor(Color.rgb(232,238,232))}
      // The tag is set before the async load starts. Setting the cached value even when it is null
      // clears a recycled cell's old picture.
      image.tag=photo.id; image.contentDescription="${photo.monthLabel} ${photo.name}"; val cached=cache.get(photo.id); image.setImageBitmap(cached)
      // The result is cached either way, but it is drawn only if the tag still holds this id,
      // because the view may have been recycled for another photo meanwhile.
      if(cached==null) thumbs.execute{ val bitmap=loadBitmap(photo,260); main.post{ if(closed||bitmap==null)return@post; cache.put(photo.id,bitmap); if(image.tag==photo.id)image.setImageBitmap(bitmap) } }
      return image } }

  /**
   * The elvis fallback to decodeSampled belongs only to the pre-Q branch, where the legacy
   * MINI_KIND thumbnail can be null. Any exception on either path gives null.
   */
  private fun loadBitmap(photo:Photo,size:Int):Bitmap?=try{ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)activity.contentResolver.loadThumbnail(photo.uri,Size(size,size),null) else MediaStore.Images.Thumbnails.getThumbnail(activity.contentResolver,photo.id,MediaStore.Images.Thumbnails.MINI_KIND,null)?:decodeSampled(photo.uri,size) }catch(e:Exception){null}
  /**
   * The first pass decodes bounds only, without pixels, to choose the sample size.
   */
  private fun decodeSampled(uri:Uri,target:Int):Bitmap?{ val bounds=BitmapFactory.Options().apply{inJustDecodeBounds=true}; activity.contentResolver.openInputStream(uri)?.use{BitmapFactory.decodeStream(it,null,bounds)}; var sample=1
    // Halve until the longer side is within twice the target and the image stays under 12 megapixels
    while(max(bounds.outWidth,bounds.outHeight)/sample>target*2||(bounds.outWidth/sample).toLong()*(bounds.outHeight/sample)>12_000_000)sample*=2
    // The stream is reopened because the first pass consumed it. For example 4000x3000 with target
    // 260 halves through samples 2, 4 and 8; at 8 the longer side is 500, within 520, so it
    // decodes at about 500x375.
    return BitmapFactory.Options().apply{inSampleSize=sample}.let{opts->activity.contentResolver.openInputStream(uri)?.use{BitmapFactory.decodeStream(it,null,opts)}} }
  /**
   * On P and later the scale keeps the longer side at most 4096 and the pixel count at most 12
   * million, and is clamped to 1 so it never upscales. For example 8000x6000 gives sideFit 0.512
   * and budget 0.5, so it decodes at 4000x3000. Older versions fall back to power-of-two sampling
   * with target 2048.
   */
  private fun decodePreview(uri:Uri):Bitmap?=try{ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)ImageDecoder.decodeBitmap(ImageDecoder.createSource(activity.contentResolver,uri)){decoder,info,_->val width=info.size.width;val height=info.size.height; val sideFit=4096.0/max(width,height); val budget=sqrt(12_000_000.0/(width.toDouble()*height)); val fit=min(1.0,min(sideFit,budget)); if(fit<1.0)decoder.setTargetSize(max(1,(width*fit).toInt()),max(1,(height*fit).toInt()))} else decodeSampled(uri,2048) }catch(e:Exception){null}

  /**
   * photos snapshots `shown`, so a later filter or refresh does not change the list this viewer
   * walks; index and requestedId belong to this one dialog.
   */
  private fun openPhoto(startIndex:Int){ if(startIndex !in shown.indices) return
    val photos=shown; var index=startIndex; var requestedId=0; var preview:Future<*>?=null; var previewBitmap:Bitmap?=null
    // Stored so close() can dismiss an open viewer.
    val dialog=Dialog(activity,android.R.style.Theme_Material_Light_NoActionBar_Fullscreen); previewDialog=dialog
    val zoomImage=ZoomablePhotoView(activity)
    zoomImage.contentDescription="双指缩放，放大后拖动；未放大时左右滑动切换照片"
    val layout=FrameLayout(activity).apply{setBackgroundColor(Color.BLACK); addView(zoomImage,FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT))}
    val loading=TextView(activity).apply{text="正在读取清晰原图…";textSize=14f;gravity=Gravity.CENTER;setTextColor(Color.WHITE);setBackgroundColor(Color.argb(130,0,0,0))}
    layout.addView(loading,FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.CENTER).apply{leftMargin=dp(14); rightMargin=dp(14)})
    val header=TextView(activity).apply{setTextColor(Color.WHITE);textSize=14f;setPadding(dp(18),dp(18),dp(64),dp(18));maxLines=1;setBackgroundColor(Color.argb(115,0,0,0))}
    layout.addView(header,FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.TOP))
    val close=TextView(activity).apply{text="×";textSize=32f;gravity=Gravity.CENTER;setTextColor(Color.WHITE);contentDescription="关闭照片";setOnClickListener{dialog.dismiss()}}
    layout.addView(close,FrameLayout.LayoutParams(dp(56),dp(56),Gravity.TOP or Gravity.END))
    // Cancels the previous preview decode, then shows the cached thumbnail at once; that thumbnail
    // may be null.
    fun render(){ val photo=photos[index]; header.text="${SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINA).format(Date(photo.takenAt))}  ·  ${index+1}/${photos.size}"; preview?.cancel(true)
      // The old full bitmap is recycled only after the view has been given another image, so the
      // view never draws a recycled bitmap. token is compared when the decode finishes.
      zoomImage.setImageBitmap(cache.get(photo.id)); previewBitmap?.recycle(); previewBitmap=null; loading.text="正在读取清晰原图…"; loading.visibility=View.VISIBLE; val token=++requestedId
      // A decode that finishes after dismissal or after another render is recycled and not shown.
      // On failure the thumbnail stays and only the loading text changes.
      preview=previews.submit{ val decoded=decodePreview(photo.uri); main.post{ if(!dialog.isShowing||requestedId!=token){decoded?.recycle();return@post}; if(decoded==null){loading.text="无法读取清晰原图";return@post}; previewBitmap=decoded; zoomImage.setImageBitmap(decoded); loading.visibility=View.GONE } } }
    val delete=TextView(activity).apply{text="删除照片";textSize=14f;gravity=Gravity.CENTER;setTextColor(Color.WHITE);setPadding(dp(16),dp(10),dp(16),dp(10));setBackgroundColor(Color.argb(130,0,0,0));setOnClickListener{
      // Deletes the photo at the current index; on failure nothing changes and the viewer stays
      // open.
      val photo=photos[index]; onDelete(photo.uri){deleted-> if(deleted&&dialog.isShowing){dialog.dismiss(); refresh()}}}}
    layout.addView(delete,FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply{bottomMargin=dp(26)})
    // delta is +1 for a leftward swipe; steps past either end are ignored.
    zoomImage.onSwipe={delta-> val next=index+delta; if(next in photos.indices){index=next;render()}}
    // Bumping requestedId makes any decode still in flight recycle its bitmap when posted. The
    // image is cleared before the recycle, and previewDialog is reset only if it still points to
    // this dialog.
    dialog.setContentView(layout); dialog.setOnDismissListener{requestedId++; preview?.cancel(true); zoomImage.setImageBitmap(null); previewBitmap?.recycle(); previewBitmap=null; if(previewDialog===dialog)previewDialog=null}
    dialog.window?.decorView?.systemUiVisibility=(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    // render runs after show because the decode callback checks dialog.isShowing.
    dialog.show(); render() }

  /**
   * closed and generation are set first so callbacks already posted drop their results.
   * shutdownNow interrupts running tasks; afterwards the executors reject new work, so this
   * gallery cannot be refreshed again.
   */
  fun close(){closed=true;generation++; previewDialog?.dismiss(); previewDialog=null; scan.shutdownNow();previews.shutdownNow();thumbs.shutdownNow();cache.evictAll()}
  /**
   * Measures with the width spec for both axes and then forces height to equal width, giving
   * square grid cells.
   */
  private class SquareImage(context:android.content.Context):ImageView(context){override fun onMeasure(widthMeasureSpec:Int,heightMeasureSpec:Int){super.onMeasure(widthMeasureSpec,widthMeasureSpec);setMeasuredDimension(measuredWidth,measuredWidth)}}
  /**
   * zoom is a multiplier on the fit-to-view scale, and the offsets shift the image from its
   * centered position.
   */
  private class ZoomablePhotoView(context:android.content.Context):ImageView(context){ private val photoMatrix=Matrix(); private val density=resources.displayMetrics.density
    private var zoom=1f; private var offsetX=0f; private var offsetY=0f; private var lastX=0f; private var lastY=0f; private var startX=0f; private var startY=0f; private var lastTap=0L; private var lastTapX=0f; private var lastTapY=0f; private var multiTouch=false; var onSwipe:(Int)->Unit={}
    /**
     * Each scale step is clamped to 1x–4x and anchored at the gesture's focus point.
     */
    private val scaler=ScaleGestureDetector(context,object:ScaleGestureDetector.SimpleOnScaleGestureListener(){ override fun onScale(detector:ScaleGestureDetector):Boolean{val next=(zoom*detector.scaleFactor).coerceIn(1f,4f); zoomAt(next,detector.focusX,detector.focusY); return true}})
    init{scaleType=ScaleType.MATRIX;setBackgroundColor(Color.BLACK)}
    /**
     * Every new bitmap starts unzoomed and centered.
     */
    override fun setImageBitmap(bitmap:Bitmap?){super.setImageBitmap(bitmap); zoom=1f; offsetX=0f; offsetY=0f; updateMatrix()}
    override fun onSizeChanged(w:Int,h:Int,oldw:Int,oldh:Int){super.onSizeChanged(w,h,oldw,oldh); updateMatrix()}
    /**
     * Keeps the point under the focus fixed on screen. For example width 1000, focus x 750, offset
     * 0, zoom 1 to 2: offsetX becomes 250 − 250×2 = −250, so the image point 250 to the right of
     * center, now 500 to the right, still lands at x 750.
     */
    private fun zoomAt(next:Float,focusX:Float,focusY:Float){ if(next==zoom)return; val ratio=next/zoom; offsetX=focusX-width/2f-(focusX-width/2f-offsetX)*ratio; offsetY=focusY-height/2f-(focusY-height/2f-offsetY)*ratio; zoom=next; updateMatrix()}
    /**
     * Returns early until the view is measured and has a drawable. Offsets are clamped so an
     * enlarged image's edges cannot move inside the view; along an axis where the image is smaller
     * than the view, the limit is 0 and it stays centered. For example a 1000x2000 view with a
     * 4000x3000 image gives fit 0.25; at zoom 2 it is 2000x1500, so maxX is 500 and maxY is 0.
     */
    private fun updateMatrix(){ val image=drawable?:return; if(width==0||height==0||image.intrinsicWidth<=0||image.intrinsicHeight<=0)return; val fit=min(width.toFloat()/image.intrinsicWidth,height.toFloat()/image.intrinsicHeight); val displayWidth=image.intrinsicWidth*fit*zoom; val displayHeight=image.intrinsicHeight*fit*zoom; val maxX=max(0f,(displayWidth-width)/2f); val maxY=max(0f,(displayHeight-height)/2f); offsetX=offsetX.coerceIn(-maxX,maxX); offsetY=offsetY.coerceIn(-maxY,maxY); photoMatrix.reset(); photoMatrix.postScale(fit*zoom,fit*zoom); photoMatrix.postTranslate((width-displayWidth)/2f+offsetX,(height-displayHeight)/2f+offsetY); imageMatrix=photoMatrix}
    /**
     * Every event goes to the scale detector first. Returning true keeps this view as the target
     * for the rest of the gesture.
     */
    override fun onTouchEvent(event:MotionEvent):Boolean{ scaler.onTouchEvent(event); when(event.actionMasked){
      // Stops parents from intercepting the drag.
      MotionEvent.ACTION_DOWN->{startX=event.x;startY=event.y;lastX=event.x;lastY=event.y;multiTouch=false; parent?.requestDisallowInterceptTouchEvent(true)}
      // Stays true until the next ACTION_DOWN, so any gesture that used two fingers never counts
      // as a swipe or tap.
      MotionEvent.ACTION_POINTER_DOWN->multiTouch=true
      // After a pointer lifts, the drag goes on from the pointer that becomes the first, so the
      // image does not jump.
      MotionEvent.ACTION_POINTER_UP->{ val kept=if(event.actionIndex==0)1 else 0; lastX=event.getX(kept);lastY=event.getY(kept) }
      // Pans only with one finger, when zoomed in and not scaling. The last position is updated in
      // every case, so the next pan step starts from here.
      MotionEvent.ACTION_MOVE->{ if(event.pointerCount==1&&zoom>1f&&!scaler.isInProgress){offsetX+=event.x-lastX;offsetY+=event.y-lastY;updateMatrix()}; lastX=event.x;lastY=event.y }
      MotionEvent.ACTION_UP->{ val dx=event.x-startX; val dy=event.y-startY
        // A swipe needs the image unzoomed, more than 55 dp of horizontal travel and more than 1.3
        // times the vertical travel; a leftward swipe moves to the next photo.
        if(!multiTouch&&zoom<=1f&&abs(dx)>55*density&&abs(dx)>1.3f*abs(dy)) onSwipe(if(dx<0)1 else -1)
        else if(!multiTouch&&abs(dx)<12*density&&abs(dy)<12*density){
          // Two small-movement taps within 320 ms and 40 dp of each other toggle between 1x and
          // 2.5x around the tap. lastTap is reset to 0 so a third tap starts a new pair.
          if(event.eventTime-lastTap<320&&abs(event.x-lastTapX)<40*density&&abs(event.y-lastTapY)<40*density){zoomAt(if(zoom>1f)1f else 2.5f,event.x,event.y);lastTap=0} else {lastTap=event.eventTime;lastTapX=event.x;lastTapY=event.y}
          performClick()
        }}}
      return true}
    /**
     * Always reports the click as handled after running the default handling.
     */
    override fun performClick():Boolean{super.performClick();return true}
  }
}
