/*
 * Shows a bitmap that can be panned and pinch-zoomed, and lets the user mark its pixels as cells
 * with a pen, a flood fill or an eraser. Marks are held in the isColored grid and mirrored into
 * maskBitmap, which draws each cell as a maskScale-sized square. The first onDraw after
 * setBmpArt_org (or after reset) shows a spinner and posts showProgressTask, which runs setupMask
 * once the view has a size. Fills run on the worker thread made by startWorker and hand finished
 * cells back to the UI thread through fillQueue. While busy is set, touches, buttons and most
 * drawing are ignored.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.galratix.ColorNo33_roma.R;
import com.galratix.galratixLib.ColorNo33.galratixPushButton.PushButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One cell is one pixel of artBitmap, indexed [x][y] in both boolean grids.
 */
public class Zoom_view_mask extends View {
    //色塗り用view

    private float maskScale=7f;
    /**
     * baseScale is fitFactor times the width-fit scale, so fitScale ends up as 1/fitFactor and the
     * two cancel at the fit zoom; with 3, fitScale is about 0.333.
     */
    private float fitFactor=3f;

    /**
     * Both ratios are multiplied by fitScale, so zoom runs from the fit size up to 30 times it.
     */
    private float minZoomRatio = 1f ;
    private float maxZoomRatio = 30f;

    /**
     * Screen pixels per cell at zoomScale 1, set by setupMask.
     */
    private float baseScale = 1f;
    /**
     * Art size in pixels at baseScale, before zoom.
     */
    private float scaledWidth=0, scaledHeight=0;
    private Rect srcRect = null;
    /**
     * All three rectangles are built by setRect, after baseScale and maskScale are final.
     */
    private Rect maskRect=null,dstRect = null;
    private float fitScale = 1f;
    /**
     * lastScale is the zoom used by the previous onDraw. The next draw and drawStroke use it to
     * map touches onto the image as it was last drawn.
     */
    private float zoomScale = 1f,lastScale=1f;
    /**
     * Finger position minus pan at ACTION_DOWN, so the pan follows the finger from where it
     * touched.
     */
    private float touchOffsetX = 0.0f,touchOffsetY = 0.0f;
    /**
     * panX/panY is the requested position; clampX/clampY is the same position after onDraw's edge
     * limits, and is what is drawn.
     */
    private float panX = 0.0f,panY = 0.0f;
    private float clampX = 0.0f,clampY = 0.0f;

    private boolean dragged = false;

    /**
     * Pan at the start of the current gesture; ACTION_MOVE snaps back to it while the finger is
     * inside moveThreshold.
     */
    private float savedPanX = 0,savedPanY = 0;

    /**
     * Distance in pixels from the ACTION_DOWN point.
     */
    private double moveDistance = 0;

    private static int MODE_NONE = 0;
    private static int MODE_DRAG = 1;
    private static int MODE_ZOOM = 2;

    private int touchMode;

    private boolean multiTouch = false;

    /**
     * Zoom focus for onDraw, and the current sample inside drawStroke.
     */
    private float touchX = 0,touchY = 0;

    private Bitmap artBitmap = null;
    private Bitmap maskBitmap = null;

    /**
     * Pixels a finger must move before it counts as a drag; setupMask scales it from 10 to 20 by
     * screen size.
     */
    int moveThreshold = 10;


    boolean[][] isColored = null;
    /**
     * Copy of isColored taken at the start of each drawStroke call; a long press on the ink button
     * restores it.
     */
    boolean[][] savedColored = null;
    /**
     * Only the first entry is read, as the colour of maskPaint.
     */
    ArrayList colorList = null;


    private Paint bitmapPaint,gridPaint,maskPaint,eraserPaint,drawPaint;
        private ScaleGestureDetector scaleDetector;
        private AppCompatActivity activity;
        private ProgressDialog progressDialog;
        /**
         * System.nanoTime of the last down or pinch step, used for the 0.3 s hold test in
         * ACTION_MOVE.
         */
        Long downTime;
        /**
         * When true, single-finger moves draw instead of panning.
         */
        Boolean longPressed=false;
        /**
         * A platform long press also switches a drag into drawing mode.
         */
        final GestureDetector gestureDetector=new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
            @Override
            public void onLongPress(MotionEvent e) {
                longPressed=true;
            }
        });

        private void initView(Context context) {
            // The cast means the view must be hosted in an AppCompatActivity; it is also used to
            // find the tool buttons and show dialogs.
            activity = (AppCompatActivity) context;
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        }
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom is frozen while setup or a fill is running.
                if(busy)return true;
                // Pinching cancels drawing mode and restarts the hold timer, so returning to one
                // finger pans until a fresh hold.
                longPressed=false;
                downTime = System.nanoTime();

                zoomScale *= detector.getScaleFactor();

                // With fitScale 0.333 the zoom is held between 0.333 and about 10.
                zoomScale = Math.max(minZoomRatio * fitScale, Math.min(zoomScale, maxZoomRatio * fitScale));

                invalidate();

                return true;
            }
        }

        /**
         * Turns every sample of a touch event into cell marks. It maps screen points to cells with
         * the same pan limits onDraw uses. When drawing mode is on, it fills in intermediate cells
         * between samples so fast strokes leave no gaps. Pen and eraser write isColored and
         * maskBitmap at once, while the fill tool only queues a seed for the worker.
         */
        private void drawStroke(MotionEvent event){
            for(int j=0;j<artBitmap.getHeight();j++){
                for(int i=0;i<artBitmap.getWidth();i++){
                    //pixel単位のundo用
                    savedColored[i][j]=isColored[i][j];
                }
            }
            // Counted here but not read anywhere in this class.
            strokeCount++;

            float viewWidth = scaledWidth * zoomScale,viewHeight = scaledHeight * zoomScale;

            //onDrawと同じ範囲制限をかけたpan位置
            float marginX=Math.max((viewWidthViaMatrix - viewWidth) / 2,0);
            // Pan is recomputed from panX instead of reading clampX, because panX may have moved
            // since the last draw.
            float startPanX=0 < offsetX+panX ? -offsetX : panX;
            if(panX+offsetX+viewWidth < viewWidthViaMatrix-marginX)
                startPanX=viewWidthViaMatrix-offsetX-viewWidth-marginX;

            float marginY=Math.max((viewHeightViaMatrix - viewHeight) / 2,0);
            float startPanY=0 < offsetY+panY-edgeSlack ? -offsetY+edgeSlack : panY;
            if(panY+offsetY+viewHeight<=viewHeightViaMatrix-marginY)
                startPanY=viewHeightViaMatrix-offsetY-viewHeight-marginY;

            double step,stepX,stepY;
            int defaultLine;
            float realX,realY;
            int eventSize=event.getHistorySize();

            int nX,nY;

            Canvas offScreenCas;

            // Needs maskBitmap to exist, which onDraw ensures before any touch can reach here.
            offScreenCas= new Canvas(maskBitmap);


            // The eraser uses DST_OUT and clears cells; pen and fill paint with the translucent
            // mask colour.
            if(this.tool == 2){
                this.drawPaint=this.eraserPaint;
            }else{
                this.drawPaint=this.maskPaint;
            }

            boolean isFill=this.tool == 1;

            // Historical samples come first; the extra pass at t == eventSize handles the current
            // position.
            for(int t = 0;t < eventSize+1;t++) {
                if(t==eventSize){
                    this.touchX = event.getX();
                    this.touchY = event.getY();
                }else{
                    this.touchX = event.getHistoricalX(t);
                    this.touchY = event.getHistoricalY(t);
                }
                // Screen distance converted to cells: a 45 px move at 15 px per cell is 3 cells,
                // so 3 interpolated steps.
                step=Math.sqrt(Math.pow(this.lastTouchX-this.touchX,2)+Math.pow(this.lastTouchY-this.touchY,2))/ (baseScale * zoomScale);

                defaultLine=(int)Math.ceil(step);
                // Outside drawing mode, or with no previous point (stored as 0), only the current
                // sample is used. A real coordinate of 0 is also read as "no previous point".
                if(!this.longPressed||this.lastTouchX==0||this.lastTouchY==0){
                    defaultLine=1;
                }

                stepX=(this.touchX - this.lastTouchX)/defaultLine;
                stepY=(this.touchY - this.lastTouchY)/defaultLine;

                for(int s=1;s<=defaultLine;s++) {
                    // realX is the fraction across the image, from 0 to 1, on the image as last
                    // drawn at lastScale; times the art width it gives the cell column.
                    realX=(-this.offsetX + (float)(this.lastTouchX + s*stepX) - startPanX) / (scaledWidth * lastScale);
                    realY=(-this.offsetY + (float)(this.lastTouchY + s*stepY) - startPanY) / (scaledHeight * lastScale);

                    if(artBitmap!=null){
                        nX=(int)(realX* artBitmap.getWidth());
                        nY=(int)(realY* artBitmap.getHeight());

                        // A touch beside the art marks no cell.
                        if(realX<0||realY<0||artBitmap.getWidth()<=nX||artBitmap.getHeight()<=nY)continue;

                        // Several samples often fall in one cell; repeats are skipped so the mask
                        // is not drawn twice.
                        if(lastPixelX==nX&&lastPixelY==nY)continue;
                        lastPixelX=nX;
                        lastPixelY=nY;


                        if(isFill){
                            // Each sample queues one seed and posts one fillTask, and each task
                            // polls exactly one seed, so the two stay paired.
                            pixelQueue.add(new int[]{nX, nY});
                            this.workerHandler.postDelayed(this.fillTask, 0);
                            continue;
                        }

                        if(this.tool!=2){

                            this.isColored[nX][nY]=true;

                            //透明部をerase
                            drawCell(offScreenCas,nX,nY,this.eraserPaint,this.maskScale);
                            // Clearing the cell first keeps the alpha-100 colour from stacking
                            // darker when a cell is drawn over again.
                            drawCell(offScreenCas,nX,nY,this.drawPaint,this.maskScale);

                        }else{
                            this.isColored[nX][nY]=false;
                            drawCell(offScreenCas,nX,nY,this.drawPaint,this.maskScale);
                        }
                    }
                }

                // Each sample becomes the start point for interpolating the next one.
                this.lastTouchX = this.touchX;
                this.lastTouchY = this.touchY;
            }
            invalidate();
        }

        /**
         * Cell (2,3) at scale 7 covers pixels 14..21 by 21..28; the same call draws to the screen
         * at baseScale and into the mask at maskScale.
         */
        private void drawCell(Canvas gc ,int x,int y,Paint paint,float scale){
            gc.drawRect(x * scale,y * scale,(x+1) * scale,(y+1) * scale,paint);
        }
    /**
     * The hardware layer is set only once, on the first draw.
     */
    boolean layerSet=false;

    float density;
    /**
     * Refreshed on every draw; setupMask and the touch code read the last values.
     */
    float viewWidthViaMatrix;
    float viewHeightViaMatrix;
        @Override
        public void onDraw(Canvas canvas){
            super.onDraw(canvas);
            if(!layerSet){
                layerSet=true;
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            viewWidthViaMatrix=getWidth();
            viewHeightViaMatrix=getHeight();

            // While busy only a running fill (isRendering) may draw, so partial fills stay
            // visible.
            if(this.busy&&!isRendering)return;
            // A null bitmapPaint means setupMask has not run since construction or reset. Setup is
            // deferred by 100 ms behind a non-cancelable spinner, and busy blocks input until it
            // ends.
            if(bitmapPaint==null){
                if(this.activity==null||this.activity.isFinishing())return;
                if(!(this.activity==null||this.activity.isFinishing())){
                    if(progressDialog!=null&&progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }
                progressDialog=new ProgressDialog(this.activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
                busy=true;
                uiHandler.postDelayed(this.showProgressTask,100);

            }
            // Right after setup is scheduled busy is true, so this first draw stops here.
            if(this.busy&&!isRendering)return;


            zoomScale = Math.max(minZoomRatio * fitScale, Math.min(zoomScale, maxZoomRatio * fitScale));
            // Limits are applied again here because fitScale may have changed since the last
            // pinch.
            lastScale = Math.max(minZoomRatio * fitScale, Math.min(lastScale, maxZoomRatio * fitScale));


            float newOffsetX,newOffsetY;
            // Keeps the image point under touchX fixed while the zoom changes. Example: offset 0,
            // pan 0, touchX 100, scaledWidth 300, lastScale 1 to zoom 2 gives 100 - 200 = -100,
            // and image x 200 then shows at 100.
            newOffsetX = touchX / viewWidthViaMatrix * viewWidthViaMatrix;
            newOffsetX-=(-offsetX+touchX-panX)/(scaledWidth * lastScale)*(scaledWidth * zoomScale)+panX;
            offsetX=newOffsetX;

            newOffsetY = viewHeightViaMatrix * (touchY / viewHeightViaMatrix);
            newOffsetY-=(-offsetY+touchY-panY)/(scaledHeight * lastScale)*(scaledHeight * zoomScale)+panY;
            offsetY=newOffsetY;

            clampX = panX;
            clampY = panY;

            float viewWidth = scaledWidth * zoomScale,viewHeight = scaledHeight * zoomScale;

            //画像が画面外に出過ぎないよう位置を制限する
            float marginX=Math.max((viewWidthViaMatrix - viewWidth) / 2,0);
            if(0 < offsetX+panX) clampX=-offsetX;
            if(panX+offsetX+viewWidth < viewWidthViaMatrix-marginX)
                clampX=viewWidthViaMatrix-offsetX-viewWidth-marginX;

            float marginY=Math.max((viewHeightViaMatrix - viewHeight) / 2,0);
            // The top edge may sit edgeSlack pixels below the view top before it is pinned.
            if(0 < offsetY+panY-edgeSlack) clampY=-offsetY+edgeSlack;
            if(panY+offsetY+viewHeight<=viewHeightViaMatrix-marginY)
                clampY=viewHeightViaMatrix-offsetY-viewHeight-marginY;

            // Stored so the next draw and drawStroke start from this zoom.
            lastScale= zoomScale;


            canvas.save();
            canvas.translate(this.offsetX, this.offsetY);
            canvas.scale(zoomScale,zoomScale);
            // The net screen x of a local point is offsetX + clampX + zoomScale * x, with local
            // space being the art at baseScale.
            canvas.translate(clampX/ zoomScale, clampY/ zoomScale);

            //画面に見えているセルの範囲
            float bScale = baseScale*zoomScale;
            // editWidth is the number of cells across the view; the bounds are widened by one cell
            // on each side so partly visible cells are drawn.
            float editWidth= viewWidthViaMatrix/ bScale;
            float editHeight= viewHeightViaMatrix/ bScale;
            float editBLX=-(offsetX+clampX)/ bScale;
            float editBLY=-(offsetY+clampY)/ bScale;

            float editURX=editBLX+editWidth+1;
            float editURY=editHeight+editBLY+1;

            editBLX-=1;

            editBLY-=1;

            if(this.artBitmap==null)return;

            // Drawn into dstRect, so each art pixel becomes one baseScale-sized cell before zoom.
            canvas.drawBitmap(this.artBitmap,this.srcRect,this.dstRect,this.bitmapPaint);

            if(this.busy&&!isRendering)return;
            // The grid fades in above 1.5 times the fit zoom. With fitScale 0.333, zoom 0.6 gives
            // alpha of about 25, and it is fully opaque from about 1.5.
            gridPaint.setAlpha((int)Math.max(Math.min((zoomScale-fitScale*1.5) * 255,255),0));

        // Created on demand because reset and setup leave it null; it is transparent until cells
        // are drawn.
        if(this.maskBitmap==null) {
            this.maskBitmap = Bitmap.createBitmap(
                    (int) (this.artBitmap.getWidth() *maskScale),
                    (int) (this.artBitmap.getHeight() *maskScale),
                    Bitmap.Config.ARGB_8888
            );
        }

                //十分拡大されている時はセルごとに格子とマスクを描く
                float nearViewLimit=20;
                // Per-cell drawing happens only when at most 20 cells span the view. All cells are
                // looped, but those outside the visible range are skipped.
                if(editWidth<=nearViewLimit)
                    {
                        for(int j=0;j<artBitmap.getHeight();j++){
                            if(j<editBLY || editURY < j)continue;
                            for(int i=0;i<artBitmap.getWidth();i++){
                                if(i<editBLX || editURX < i)continue;
                                drawCell(canvas,i,j,gridPaint,baseScale);
                                if(this.isColored[i][j]){
                                    drawCell(canvas,i,j,maskPaint,baseScale);
                                }
                            }
                        }
                    }

                        //maskのビットマップを重ねる

                        if(nearViewLimit<editWidth){
                            // Otherwise the whole mask is scaled from maskScale pixels per cell
                            // down or up to dstRect.
                            canvas.drawBitmap(this.maskBitmap,this.maskRect,this.dstRect,this.bitmapPaint);
                        }



            canvas.restore();
        }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity unless setup or a fill is running, and the key is reported as
        // unhandled either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(busy)return false;
            activity.finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Built on the thread that creates the view, so posted tasks run there.
     */
    private Handler uiHandler=new Handler();
    /**
     * Runs setupMask, then lifts the busy lock and spinner set by onDraw.
     */
    private Runnable showProgressTask =new Runnable() {
        @Override
        public void run() {
            setupMask();
            busy=false;
            if(!(activity==null||activity.isFinishing())){
                if(progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
            invalidate();
        }
    };

    /**
     * Written from both the UI thread and the worker thread, hence volatile.
     */
    private volatile boolean busy=false;

    ///////////////////////////////////////////


    public Zoom_view_mask(Context context, AttributeSet attrs) {
            super(context, attrs);
        initView(context);
    }

    /**
     * Builds the paints, grids, scales and rectangles from the art size and current view width, so
     * it must run after layout. setRect needs baseScale, and fitScale needs scaledWidth from
     * setRect.
     */
    private void setupMask(){

        //基本色セット

        bitmapPaint= new Paint();
        bitmapPaint.setColor(Color.argb(0xff,0xff,0x00,0xff));
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setFilterBitmap(false);

        // The mask is capped at 2 million pixels. For 300×300 art, 7 gives 4.41M, 6 gives 3.24M, 5
        // gives 2.25M, so it stops at 4 (1.44M).
        while(artBitmap.getWidth()*this.maskScale*artBitmap.getHeight()*this.maskScale > 2*1e6f){
            this.maskScale--;
        }
        this.isColored=new boolean[artBitmap.getWidth()][artBitmap.getHeight()];
        this.savedColored=new boolean[artBitmap.getWidth()][artBitmap.getHeight()];

        this.colorList=new ArrayList<>();
        this.colorList.add(Color.argb(100,255,0,0));

        // Cells per view width multiplied by fitFactor; with 100 cells on a 1080 px view and
        // factor 3 this is 32.4 px per cell.
        this.baseScale=fitFactor*viewWidthViaMatrix/ artBitmap.getWidth();

        setRect();

        this.gridPaint =new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(0);
        gridPaint.setAntiAlias(false);
        gridPaint.setColor(Color.argb(255,100,100,100));
        //dot
        this.maskPaint =new Paint();
        this.maskPaint.setStrokeWidth(0);
        this.maskPaint.setStyle(Paint.Style.FILL);
        this.maskPaint.setAntiAlias(false);
        this.maskPaint.setColor((Integer) this.colorList.get(0));

        this.drawPaint =new Paint(this.maskPaint);

        this.eraserPaint =new Paint();
        this.eraserPaint.setStrokeWidth(0);
        this.eraserPaint.setStyle(Paint.Style.FILL);
        this.eraserPaint.setColor(Color.argb(255,255,255,255));
        this.eraserPaint.setAntiAlias(false);
        // DST_OUT removes the mask pixels it covers, whatever its own colour.
        this.eraserPaint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.DST_OUT));


        // For the example above, 1080 / 3240 gives a fitScale of about 0.333.
        this.zoomScale = this.fitScale = viewWidthViaMatrix/this.scaledWidth;

        density=this.getResources().getDisplayMetrics().density;

        // 10 + 5 per 240 dp beyond 360 dp on the shorter side, kept within 10..20; 600 dp gives
        // 15.
        moveThreshold=Math.max(10,moveThreshold=(int)(10+(5*(((Math.min(viewWidthViaMatrix,viewHeightViaMatrix)/density)-360)/240))));
        moveThreshold=Math.min(20,moveThreshold);
    }

    /**
     * Pen, ink (fill) and eraser clicks set tool to 0, 1 and 2. A long press on ink restores the
     * last snapshot, and a long press on eraser clears everything; both rebuild maskBitmap.
     */
    private void bindButtons(){
        ((Button)this.activity.findViewById(R.id.btnMaskPen)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(busy)return;
                tool=0;
                updateToolButtons();
            }
        });
        ((Button)this.activity.findViewById(R.id.btnMaskInk)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(busy)return;
                tool=1;
                updateToolButtons();
            }
        });
        ((Button)this.activity.findViewById(R.id.btnMaskInk)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(busy)return true;
                // The mask is rebuilt from scratch because the snapshot can hold fewer cells than
                // the current mask shows.
                if(Zoom_view_mask.this.maskBitmap!=null){
                    Zoom_view_mask.this.maskBitmap.recycle();
                    Zoom_view_mask.this.maskBitmap=null;
                }
                Zoom_view_mask.this.maskBitmap=Bitmap.createBitmap(
                        (int) (Zoom_view_mask.this.artBitmap.getWidth() *maskScale),
                        (int) (Zoom_view_mask.this.artBitmap.getHeight() *maskScale),
                        Bitmap.Config.ARGB_8888
                );
                Canvas offScreenCas;
                offScreenCas= new Canvas(Zoom_view_mask.this.maskBitmap);

                // Restored cells are drawn in the mask colour whatever tool was active.
                Zoom_view_mask.this.drawPaint = Zoom_view_mask.this.maskPaint;
                for(int j = 0;j<Zoom_view_mask.this.artBitmap.getHeight();j++){
                    for(int i=0;i<Zoom_view_mask.this.artBitmap.getWidth();i++){
                        //保存した状態に戻す
                        Zoom_view_mask.this.isColored[i][j]=Zoom_view_mask.this.savedColored[i][j];
                        if(Zoom_view_mask.this.isColored[i][j]){
                            drawCell(offScreenCas,i,j,Zoom_view_mask.this.drawPaint,maskScale);
                        }
                    }
                }

                // The restore also leaves the fill tool selected.
                tool=1;
                updateToolButtons();
                invalidate();

                return true;
            }
        });
        ((Button)this.activity.findViewById(R.id.btnMaskEraser)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(busy)return;
                tool=2;
                updateToolButtons();
            }
        });

        ((Button)this.activity.findViewById(R.id.btnMaskEraser)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(busy)return true;
                // Clears the live grid only; savedColored is left as it was.
                for(int j = 0;j<Zoom_view_mask.this.artBitmap.getHeight();j++){
                    for(int i=0;i<Zoom_view_mask.this.artBitmap.getWidth();i++){
                            Zoom_view_mask.this.isColored[i][j]=false;
                    }
                }
                if(Zoom_view_mask.this.maskBitmap!=null){
                    Zoom_view_mask.this.maskBitmap.recycle();
                    Zoom_view_mask.this.maskBitmap=null;
                }
                // A fresh bitmap starts fully transparent, matching the cleared grid.
                Zoom_view_mask.this.maskBitmap=Bitmap.createBitmap(
                        (int) (Zoom_view_mask.this.artBitmap.getWidth() *maskScale),
                        (int) (Zoom_view_mask.this.artBitmap.getHeight() *maskScale),
                        Bitmap.Config.ARGB_8888
                );

                tool=2;
                updateToolButtons();
                invalidate();
                return true;
            }

        });
    }
    private void updateToolButtons(){
        int height=((ToggleButton)activity.findViewById(R.id.togModeColorMesh)).getLayoutParams().height;
        // Each tool button shows its checked image only while it is the active tool.
        if(tool==0){
            ((PushButton)this.activity.findViewById(R.id.btnMaskPen)).setBackgroundResource(R.drawable.comp_btn_mask_pen_checked);
        }else{
            ((PushButton)this.activity.findViewById(R.id.btnMaskPen)).setBackgroundResource(R.drawable.comp_btn_mask_pen);
        }
        if(tool==1){
            ((PushButton)this.activity.findViewById(R.id.btnMaskInk)).setBackgroundResource(R.drawable.comp_btn_mask_ink_checked);
        }else{
            ((PushButton)this.activity.findViewById(R.id.btnMaskInk)).setBackgroundResource(R.drawable.comp_btn_mask_ink);
        }
        if(tool==2){
            ((PushButton)this.activity.findViewById(R.id.btnMaskEraser)).setBackgroundResource(R.drawable.comp_btn_mask_eraser_checked);
        }else{
            ((PushButton)this.activity.findViewById(R.id.btnMaskEraser)).setBackgroundResource(R.drawable.comp_btn_mask_eraser);
        }
    }

    /**
     * 0 pen, 1 flood fill, 2 eraser.
     */
    int tool=0;
    public void reset(){
        // A null bitmapPaint makes the next onDraw run setupMask again.
        bitmapPaint=null;
        if(artBitmap!=null&&isColored!=null&&savedColored!=null){
            for(int j=0;j<artBitmap.getHeight();j++){
                for(int i=0;i<artBitmap.getWidth();i++){
                    isColored[i][j]=false;
                    savedColored[i][j]=false;
                }
            }
        }
        if(maskBitmap!=null){
            maskBitmap.recycle();
            maskBitmap=null;
        }

        this.panX=0;
        this.panY=0;

        this.clampX=0;
        this.clampY=0;

        this.savedPanX=0;
        this.savedPanY=0;

        // Zero marks "no previous point" for drawStroke's interpolation.
        lastTouchX=0;
        lastTouchY=0;
    }

    public void recycleArt(){
        if(artBitmap!=null){
            artBitmap.recycle();
            artBitmap=null;
        }
    }

    /**
     * Stops pending setup and fill tasks, then quits the worker from inside its own queue. It
     * relies on startWorker having run, since the posted task calls quit on workerThread.
     */
    public void release(){

        uiHandler.removeCallbacks(this.showProgressTask);

        workerHandler.removeCallbacks(this.fillTask);

        if(!(activity==null||activity.isFinishing())){
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        workerHandler.post(new Runnable(){
            @Override
            public void run() {
                workerThread.quit();
                workerThread=null;
            }
        });

        busy=false;
        recycleArt();
    }

    private void setRect(){
        this.scaledWidth= artBitmap.getWidth()*this.baseScale;
        this.scaledHeight= artBitmap.getHeight()*this.baseScale;

        this.srcRect=new Rect(0,0,artBitmap.getWidth(),artBitmap.getHeight());
        // maskRect covers the whole mask, so drawing it into dstRect scales maskScale pixels per
        // cell to baseScale.
        this.maskRect=new Rect(0,0, (int) (artBitmap.getWidth()*maskScale), (int) (artBitmap.getHeight()*maskScale));
        this.dstRect=new Rect(0,0,(int)(artBitmap.getWidth()*this.baseScale),(int)( artBitmap.getHeight()*this.baseScale));
    }

    /**
     * Returns the live grid, indexed [x][y]; callers see later changes.
     */
    public boolean[][] getArrIsColored(){
        return this.isColored;
    }

    //別スレッドで処理
    private HandlerThread workerThread;
    /**
     * Until startWorker runs this Handler uses the constructing thread's looper, so fills posted
     * earlier run there.
     */
    private Handler workerHandler=new Handler();
    public void startWorker(){
        workerThread = new HandlerThread("other");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }
    // Both queues are filled on one thread and drained on the other.
    private Queue pixelQueue=new ConcurrentLinkedQueue();
    /**
     * Cells the worker has coloured, waiting for the UI thread to paint them into the mask.
     */
    private Queue fillQueue=new ConcurrentLinkedQueue();
    /**
     * Lets onDraw keep drawing while busy is set by a fill.
     */
    private volatile boolean isRendering=false;
    /**
     * Each run consumes one queued seed, and busy blocks touches and buttons until the fill ends.
     */
    private Runnable  fillTask=
            new Runnable(){
                @Override
                public void run() {
                    int[] pixel = (int[]) pixelQueue.poll();
                    Canvas offScreenCas=new Canvas(maskBitmap);
                    busy=true;
                    isRendering=true;
                    floodFill(pixel[0],pixel[1],offScreenCas);
                    busy=false;
                    isRendering=false;
                }
            }
    ;


    private HashSet visitedKeys=null;

    private ArrayList floodList=null;
    /**
     * Breadth-first fill over four-neighbour cells. floodList serves as the queue, walked by index
     * while it grows, and visitedKeys holds "x_y" strings so no cell is queued twice. Uncoloured
     * cells are set in isColored on this thread and passed through fillQueue; the UI thread paints
     * them.
     */
    private void floodFill(int x,int y,Canvas offScreenCas){
        if(visitedKeys==null){
            visitedKeys=new HashSet();
        }else{
            visitedKeys.clear();
        }

        if(this.floodList==null){
            this.floodList=new ArrayList();
        }else{
            this.floodList.clear();
        }

        // w and h become the last valid indices, used as the right and bottom borders.
        int w=artBitmap.getWidth(),h=artBitmap.getHeight();
        w--;
        h--;

        // The seed and its four neighbours are marked visited at the start. Cells that are already
        // coloured stop the flood, and the colour is not spread through them; a coloured seed
        // fills nothing.
        if(isColored[x][y])return;
        floodList.add(new int[]{x,y});
        visitedKeys.add(String.valueOf(x)+"_"+String.valueOf(y));

        if(x!= 0) {
            floodList.add(new int[]{x-1, y});
            visitedKeys.add(String.valueOf(x-1)+"_"+String.valueOf(y));
        }
        if(x!= w){
            floodList.add(new int[]{x+1, y});
            visitedKeys.add(String.valueOf(x+1)+"_"+String.valueOf(y));
        }
        if(y!= 0) {
            floodList.add(new int[]{x, y-1});
            visitedKeys.add(String.valueOf(x)+"_"+String.valueOf(y-1));
        }
        if(y!= h) {
            floodList.add(new int[]{x, y+1});
            visitedKeys.add(String.valueOf(x)+"_"+String.valueOf(y+1));
        }

        int x_,y_;
        for(int i=0;i<this.floodList.size();i++){
            //100件ごとにui更新
            if(100<i&&i%100==0){
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        int[] pix;
                        while(0<fillQueue.size()){
                            pix=(int[])fillQueue.poll();
                            // Queued cells were marked true before being added, so they are
                            // normally cleared first and then painted, as the pen does.
                            if(isColored[pix[0]][pix[1]]){
                                drawCell(offScreenCas,pix[0],pix[1],eraserPaint,maskScale);
                            }
                            drawCell(offScreenCas,pix[0],pix[1],drawPaint,maskScale);
                        }
                        invalidate();
                    }
                });
            }

            x_=((int[])this.floodList.get(i))[0];
            y_=((int[])this.floodList.get(i))[1];
            if(isColored==null)return;

            // A coloured cell adds no neighbours, so it acts as a wall for the fill.
            if(this.isColored[x_][y_]){
                continue;
            }
            //左右上下同じ処理
            if(x_!= 0&&!this.visitedKeys.contains(String.valueOf(x_-1)+"_"+String.valueOf(y_))){
                visitedKeys.add(String.valueOf(x_-1)+"_"+String.valueOf(y_));
                floodList.add(new int[]{x_- 1, y_});
            }
            if(x_!= w&&!this.visitedKeys.contains(String.valueOf(x_+1)+"_"+String.valueOf(y_))){
                visitedKeys.add(String.valueOf(x_+1)+"_"+String.valueOf(y_));
                floodList.add(new int[]{x_+ 1, y_});
            }
            if(y_!= 0&&!this.visitedKeys.contains(String.valueOf(x_)+"_"+String.valueOf(y_-1))){
                visitedKeys.add(String.valueOf(x_)+"_"+String.valueOf(y_-1));
                floodList.add(new int[]{x_, y_- 1});
            }
            if(y_!= h&&!this.visitedKeys.contains(String.valueOf(x_)+"_"+String.valueOf(y_+1))){
                visitedKeys.add(String.valueOf(x_)+"_"+String.valueOf(y_+1));
                floodList.add(new int[]{x_, y_+ 1});
            }
                this.isColored[x_][y_]=true;

            fillQueue.add(new int[]{x_,y_});
        }
        // A final flush paints whatever the periodic flushes left in fillQueue.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                int[] pix;
                while(0<fillQueue.size()){
                    pix=(int[])fillQueue.poll();
                    if(isColored[pix[0]][pix[1]]){
                        drawCell(offScreenCas,pix[0],pix[1],eraserPaint,maskScale);
                    }
                    drawCell(offScreenCas,pix[0],pix[1],drawPaint,maskScale);
                }
                invalidate();
            }
        });
    }
    /**
     * Offset from the zoom focus, recomputed each onDraw; the drawn shift is offsetX + clampX.
     */
    float offsetX=0,offsetY=0;
    float lastTouchX=0,lastTouchY=0;

    /**
     * -1 means no cell, so the first sample of a stroke is never skipped.
     */
    int lastPixelX=-1,lastPixelY=-1;
    int strokeCount=0;

    float edgeSlack;

    @Override
        public boolean onTouchEvent(MotionEvent event) {
            if(busy)return true;
            switch(event.getAction()&MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_DOWN:
                    this.downTime=System.nanoTime();
                    //1タッチに戻っても longpressedを許さない
                    this.longPressed=false;
                    this.multiTouch=false;

                    this.touchMode = MODE_NONE;

                    // The drag continues from the clamped position actually drawn, not from an
                    // out-of-bounds request.
                    this.panX=this.clampX;
                    this.panY=this.clampY;

                    this.savedPanX=this.panX;
                    this.savedPanY=this.panY;

                    this.touchOffsetX = event.getX() - (this.savedPanX);
                    this.touchOffsetY = event.getY() - (this.savedPanY);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    this.multiTouch=true;
                    this.touchMode = MODE_ZOOM;
                    // The midpoint of the first two fingers becomes the zoom focus for onDraw.
                    this.touchX = (event.getX(0) + event.getX(1)) / 2;
                    this.touchY = (event.getY(0) + event.getY(1)) / 2;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once a second finger has touched down, moves are left to the scale detector
                    // until the next ACTION_DOWN.
                    if(this.multiTouch){
                        break;
                    }

                    this.touchMode = MODE_DRAG;
                    if(!this.longPressed) {
                        this.panX = event.getX() - this.touchOffsetX;
                        this.panY = event.getY() - this.touchOffsetY;
                    }

                    // touchOffsetX + savedPanX is the ACTION_DOWN x, so this is the distance from
                    // the start point.
                    this.moveDistance = Math.sqrt(Math.pow(event.getX() - (this.touchOffsetX+this.savedPanX), 2) + Math.pow(event.getY() - (this.touchOffsetY+this.savedPanY), 2));
                    // 300000000 ns is 0.3 s; a finger held within 100 px that long switches to
                    // drawing.
                    if(this.moveDistance < 100 && 300000000 < System.nanoTime() - this.downTime){
                        this.longPressed=true;
                    }
                    if(this.moveThreshold < this.moveDistance) {
                        this.dragged = true;
                        if(this.longPressed) {
                            drawStroke(event);
                        }
                    }else{
                        // Inside the threshold the image stays put, so finger jitter does not move
                        // it.
                        this.panX = this.savedPanX;
                        this.panY = this.savedPanY;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    invalidate();
                    this.touchMode = MODE_NONE;
                    break;
                case MotionEvent.ACTION_UP:
                    // A short touch with no pinch marks the cell under the finger as a single
                    // sample.
                    if((touchMode == MODE_NONE || (touchMode == MODE_DRAG && this.moveDistance < 10))&&!this.multiTouch){
                        //tap
                        drawStroke(event);
                    }
                    this.touchMode = MODE_NONE;
                    this.dragged = false;
                    longPressed=false;

                    this.savedPanX=this.panX;
                    this.savedPanY=this.panY;

                    // These values are reset to 0, which drawStroke reads as "no previous point",
                    // and to no cell, so the next stroke may start on the cell this one ended on.
                    this.lastTouchX=0;
                    this.lastTouchY=0;
                    lastPixelX=-1;
                    lastPixelY=-1;
                    break;
            }
            scaleDetector.onTouchEvent(event);

        // Drag and pinch redraw only above the fit zoom. At exactly fit zoom the art is
        // re-centered: at fit its width equals the view, so panX is 0 and panY splits the spare
        // height evenly.
        if(((this.touchMode == MODE_DRAG && this.dragged) || this.touchMode == MODE_ZOOM)&&this.fitScale < this.zoomScale){
            invalidate();
        }else if(this.fitScale == this.zoomScale){
            if(!this.multiTouch){
                this.touchX = 0;
                this.touchY = 0;
            }
            this.panX = -(artBitmap.getWidth()/2f)*this.baseScale*zoomScale+viewWidthViaMatrix/2;
            this.panY = -(artBitmap.getHeight()/2f)*this.baseScale*zoomScale+viewHeightViaMatrix/2;

            this.offsetX = 0;
            this.offsetY = 0;
            this.clampX=this.panX;
            this.clampY=this.panY;
            this.savedPanX=this.panX;
            this.savedPanY=this.panY;
            this.lastScale = zoomScale;

            invalidate();
        }
        // Fed after the other handling, so a long press it detects affects later moves.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Needs the hosting activity to contain the three tool buttons; setup waits for the next
     * onDraw.
     */
    public void setBmpArt_org(Bitmap b) {
        this.artBitmap=b;

        bindButtons();
        updateToolButtons();
        invalidate();
    }

}
