/*
 * Hosts the game as a native activity. onCreate shows a splash background and calls
 * Util.async_updates. The Unity player is built only after startup() has run and onUpdateOK or
 * onUpdateNoUpateURL has reported, in whichever order they come. Until then, a centered TextView
 * shows progress and error text from setLoadProgress, setUpdateTipText and onUpdateException. Once
 * the player exists, input, focus, lifecycle and configuration events are forwarded to it. The
 * activity also reads assets, either whole through LoadBytes or piece by piece through one shared
 * stream, and keeps a one-byte mode file.
 */
package com.hw.mag;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Lanucher extends NativeActivity {
    protected UnityPlayer mUnityPlayer = null;
	/**
	 * Set in onCreate so static callers can reach the activity; it refers to the most recently
	 * created instance.
	 */
	public static  Lanucher msthis; 
	
	AlertDialog.Builder builder;
	
	/**
	 * True only during the UnityPlayer constructor call in createUnityPlayer, where it changes
	 * what getPackageCodePath returns.
	 */
	boolean returnLPK = false;
	
	/**
	 * These two flags decide who creates the player: startup sets is_startup_game, the update
	 * callbacks set update_check_successfull, and whichever arrives second calls
	 * createUnityPlayer.
	 */
	boolean update_check_successfull = false;
	boolean is_startup_game = false;
	/**
	 * Kept so that an error reported before startup built the tip view can still be shown once
	 * that view exists.
	 */
	String update_exception = null;
	TextView update_tip = null;
	
	/**
	 * Copied into returnLPK only for the player's construction; onUpdateNoUpateURL clears it so
	 * the platform code path is used instead.
	 */
	boolean needRedirectUnityPath = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    { 
    		msthis = this;
            
    		// Must come before super.onCreate, because NativeActivity sets its content view there
    		// and window features can't be requested after that.
    		requestWindowFeature(Window.FEATURE_NO_TITLE);

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);  
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
            
        	super.onCreate(savedInstanceState);
            
            // NativeActivity registers itself as the surface owner in super.onCreate; passing null
            // releases the surface to the views set later.
            getWindow().takeSurface(null);
            getWindow().setFormat(PixelFormat.RGBX_8888);

            Util.deleteFilesByDirectory(this.getCacheDir());

            Config.init(this.getApplication());
             
            int id = this.getResources().getIdentifier("splash", "drawable", getPackageName());
            getWindow().setBackgroundDrawableResource(id);
            
            Util.async_updates();
            
    }
    
    
       
    public void startup()
    {
    	// Repeated calls return here, so the tip view or the player is built at most once from
    	// this method.
    	if (is_startup_game)
    		return;
    	
    	is_startup_game = true;
    	
    	if (update_check_successfull)
    	{
        	createUnityPlayer();
        	onGameStartupCmpt();
         }
    	else
    	{
	    	FrameLayout.LayoutParams layout =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	    	layout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
	    	// For a display 1920 pixels tall this is 640.
	    	int nav_bar_height = ( (WindowManager) (this.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getHeight()/3;
	    	layout.setMargins(0, 0,  0, -nav_bar_height); //文字下移三分之一屏幕高度
	    	
	    	update_tip = new TextView(this);
	    	update_tip.setGravity(Gravity.CENTER);
	    	update_tip.setText("");
	    	this.setContentView(update_tip,layout);
	    	
	    	
	    	update_tip.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	    	
	    	// Replays an error that onUpdateException stored before this view existed.
	    	if (update_exception!=null)
	    	{
	    		setUpdateTipText(update_exception);
	    	}
	    	
    	}
	    
    }
    
    //游戏执行文件已经启动
    public void onGameStartupCmpt()
    {
    	// With the reference cleared, later setLoadProgress and setUpdateTipText calls do nothing.
    	update_tip = null;
    }
    
    //设置加载百分比
    public void setLoadProgress(int offset, int end)
    {
    	if (update_tip==null)
    		return;
    	
    	// Example: offset 5242880 of end 10485760 gives per 50 and total 10.0, so the text ends in
    	// 50%(10.0M); the decimal separator follows the default locale.
    	int per = (int)((offset / (float)end)*100);
    	float total = end / 1048576.0f;
    	String progress = per + "%(" + String.format("%.1f", total) + "M)";
    	setUpdateTipText(Config.lg_cs_file_updating + progress);
    	
    }
    
    public void setUpdateTipText(String text)
    {
    	if (update_tip!=null)
    		update_tip.setText(text);
    }
    
    public void onUpdateOK()
    {
    	Runtime.getRuntime().gc(); //为了快速释放内存

    	update_check_successfull = true;
    	// The player built next is constructed while getPackageCodePath returns
    	// Util.getCodePkgFilePath.
    	needRedirectUnityPath = true;
    	if (is_startup_game)
    		{
	    		createUnityPlayer();
	        	onGameStartupCmpt();
    		}
    }
    
    public void onUpdateNoUpateURL()
    {
    	update_check_successfull = true;
    	needRedirectUnityPath = false;
    	if (is_startup_game)
		{
    		createUnityPlayer();
        	onGameStartupCmpt();
		}
    }
    
    public void createUnityPlayer()
    {
		// Only calls made inside this constructor see Util.getCodePkgFilePath; resetting right
		// after restores the normal path for all other callers.
		returnLPK = needRedirectUnityPath;
		
		mUnityPlayer = new UnityPlayer(this);
		
		returnLPK = false;
	
        
    	this.setContentView(mUnityPlayer);
    	mUnityPlayer.requestFocus();
        // Called by hand because onResume and onWindowFocusChanged may already have run before the
        // player existed.
        mUnityPlayer.resume();
        mUnityPlayer.windowFocusChanged(true);
        
        //等待unity3d 构造它的canvas view 完成后(不可见以防黑屏)
        mUnityPlayer.setVisibility(View.INVISIBLE);

        update_tip = null;
    }
    
    
    /**
     * Posted by showUnityView so the visibility change runs on the UI thread, undoing the
     * INVISIBLE set in createUnityPlayer.
     */
    class _showUnityView implements Runnable {
        Lanucher activity;
        public _showUnityView(Lanucher act) {
			activity  = act;
		}
        
		@Override
        public void run() {
			activity.mUnityPlayer.setVisibility(View.VISIBLE);
        }
        
       
    };

    public void showUnityView()
    {
	   this.runOnUiThread(new _showUnityView(this));
 	
    }
    
    
    private static Handler handler;
    
    //统一资源URL方案
    //返回1表示成功设置 0语义失败 重复设置相同无效
    public int shift_res_url(int mode)
    {
    	// The file holds a single byte: the last mode written.
    	File f = new File(getFilesDir().getAbsoluteFile()+"/mag_urls_proxy.txt");
    	try
    	{
    		if (f.exists())
    		{
    			FileInputStream s = new FileInputStream(f);
    			// read gives one unsigned byte, or -1 for an empty file, while write stores only
    			// the low 8 bits of mode, so only modes 0 to 255 can match a stored value.
    			int old_mode = s.read();
    			s.close();
    			if (mode==old_mode)
    				return 0;
    			else
    				f.delete();
    		}
    		
    		
    		
    		FileOutputStream fs = new FileOutputStream(f);
    		fs.write(mode);
    		fs.flush();
    		fs.close();
    		
    		return 1;
    	}
    	catch (Exception e)
    	{
    		
    		
    	}
    	// An I/O failure also reports 0, the same result as an unchanged mode.
    	return 0;
    }

    //更新发生异常
    public void onUpdateException(final String msg) {
    	// Stored before the dialog so that a later startup() can still show the error in its tip
    	// view.
    	update_exception = Config.lg_net_error;
    	setUpdateTipText(update_exception);
    	
    	AlertDialog.Builder b = new AlertDialog.Builder(this);
    	// The dialog can't be cancelled, so its exit button, which ends the process, is the only
    	// way to leave it.
    	b.setCancelable(false);
    	b.setTitle(Config.lg_error_title);
    	b.setIcon(android.R.drawable.stat_notify_error);
    	b.setMessage(update_exception+"("+msg+")");
    	b.setPositiveButton(Config.lg_button_exit,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							//直接退出
							android.os.Process.killProcess(android.os.Process.myPid());    //获取PID
	
						    System.exit(0);   //常规java、c#的标准退出法，返回值为0代表正常退出
							
						}
	
	
					});
	
	    	b.show();
	}

    // When Main Unity Activity receives key events 
    // route them to the Unity player
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
    	if( mUnityPlayer != null ) 
        {
	    	// Other key actions fall through to super, which routes them to onKeyDown and onKeyUp
	    	// below, where they are injected.
	    	if( event.getAction() == KeyEvent.ACTION_MULTIPLE )
	    	{
	        	return mUnityPlayer.injectEvent(event);
	    	}
    	}
    	
    	return super.dispatchKeyEvent(event);
    }
     
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
		super.onWindowFocusChanged(hasFocus);
           if (mUnityPlayer != null)
				mUnityPlayer.windowFocusChanged(hasFocus);
    }
    
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    { 
    	// Once the player exists, Unity's answer decides whether the event counts as handled;
    	// before that, the platform default applies.
    	if( mUnityPlayer != null )
    		return mUnityPlayer.injectEvent(event);
    	
    	return super.onKeyUp(keyCode, event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if( mUnityPlayer != null )
    		return mUnityPlayer.injectEvent(event);
    	
    	return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
    	if( mUnityPlayer != null )
    		return mUnityPlayer.injectEvent(event);
    	
        return super.onTouchEvent(event);
    }
    
    @Override public boolean onGenericMotionEvent(MotionEvent event)
    { 
    	if( mUnityPlayer != null )
    		return mUnityPlayer.injectEvent(event);
    	
        return super.onGenericMotionEvent(event);
    }
     
   // Quit Unity
    @Override protected void onDestroy ()
    {
    	
    	if( mUnityPlayer != null )
	    	mUnityPlayer.quit();
    	
    	super.onDestroy();
    }

    // Pause Unity
    @Override protected void onPause()
    {
    	super.onPause();
    	
    	if( mUnityPlayer != null )
	    	mUnityPlayer.pause();
    }
    
    // Resume Unity
    @Override protected void onResume()
    {
    	super.onResume();
    	if( mUnityPlayer != null )
	    	mUnityPlayer.resume();
    }

    // This ensures the layout will be correct.
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
    	if( mUnityPlayer != null )
             mUnityPlayer.configurationChanged(newConfig);
             
    }
    
    @Override
    public String getPackageCodePath(){
    	if (returnLPK)
    		return Util.getCodePkgFilePath(this);
    	else
    		return super.getPackageCodePath();
    }
    /**
     * Always the platform's path, even while returnLPK is set.
     */
    public String getRomPath(){
    	return  super.getPackageCodePath();
    }
     
    //read out of assets
     
    private byte [] readtextbytes(InputStream is)   {  
		InputStream instream = is;
		ByteArrayOutputStream  outstream = new ByteArrayOutputStream ();
		int len; 
		
		//更大的直接开好缓存 不必每次复制
		byte[] tmp = new byte[1024*1024*10];
		
		try
		{
		while( (len = instream.read(tmp)) != -1 )
		    {
		    outstream.write(tmp, 0, len );
		    }
		outstream.close();
		instream.close();
		}
		catch(Exception ex)
		{
			//有时候会抛出 - 读取不完整  但是没关系
			try { instream.close(); } catch (Exception e) { }
		}
		
		// After an IOException, or with no stream for a missing asset, the bytes read so far are
		// returned.
		return outstream.toByteArray() ;   //no encode, just bytes
	}   
	   
	   
	/**
	 * A missing asset yields an empty array, not null, so callers can't tell it apart from an
	 * empty file.
	 */
	public byte[] LoadBytes(String pathName) {
		InputStream is =null;
		try {
		is= getAssets().open(pathName);
		} catch (IOException e1) {
		Log.v("unity",e1.getMessage());
			            
		}
		                
		return readtextbytes(is); 
	 }

	// 考虑到可能有大文件被调用 usage -> System.IO.Stream

	private InputStream _read_stream = null;


	    //0 succ
	    //1 fail
	public int stream_open(String pathName) {  
	// Only one asset stream exists at a time; a second stream_open replaces the reference without
	// closing the earlier stream, so call stream_close first.
	try {
	_read_stream = getAssets().open(pathName);
	}
	    catch(IOException ex)
	{
	Log.v("unity",ex.getMessage());
		return 1;
	            
	}  
	   
		return 0;
	}  
	  
	
	public int stream_read( int length)
	{
	try
	{
	// Returns the count read, or -1 at end of stream or on IOException.
	byte []buff=new byte[length];
	return _read_stream.read(buff);
	}   
	catch(IOException ex)
	{	
		
	}   
	   
		return -1;
	}  

	//读取到buff, 返回读取的字节数(或-1)
	public int stream_read2( byte []buff)
	{
	try
	{
	// Before a successful stream_open the field is null, and the resulting NullPointerException is
	// not caught here.
	int buffed = _read_stream.read(buff);
	return buffed;
	}   
	catch(IOException ex)
	{
		
		
	}   
	   
		return -1;
	}  
	  
	public void stream_close(){ 
	try
	{
	// Works when nothing is open; the field is cleared either way, so a later stream_open starts
	// fresh.
	if(_read_stream !=null)
	_read_stream.close(); 
	}catch(IOException ex){} 

	_read_stream=null;
	}  

}
