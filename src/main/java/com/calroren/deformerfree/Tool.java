package com.calroren.deformerfree;

import android.graphics.Rect;

/** Базовый класс для всех инструментов */
public abstract class Tool
   {
   /**
    * Sub-cell fixed point: 64 units per pixel. Displacements and offsets below use these units.
    */
   public static final int PRECISION=64;
   public static final int PRECISION_DIV_2=PRECISION/2;
   public static final int PREC1_SQR=(PRECISION-1)*(PRECISION-1);
   public static final int PREC_SQR=PRECISION*PRECISION;
   /**
    * Marks that no click has been recorded yet.
    */
   public static final int NO_WHERE = -4000;
   public static final int MAX_PREC = PRECISION*PRECISION;
   public static final int MAX_PREC_DIV_2 = MAX_PREC /2;
   public static final int MAX_POS = PRECISION;
   public static final int PRECISION1 = PRECISION- 1;
   protected int strength;

   /** Признак временной задачи, долгого выполнения*/
   public Boolean timed(){return(isTimed);}

   /** Признак локального изменения изображения */
   public abstract Boolean isLocal();
   protected int max_loc_power;
   protected Boolean isTimed=true;
   protected int loc_power;
   protected int power;
   protected int click_x,click_y;
   protected int direction;
   private static final int [] mask=new int [PRECISION];
	protected int w,h,w1,h1;
   protected int picW,picH;
   protected int scale;
   protected int rad;
   protected int r2,d;
   protected double alfa;
   protected int sina,cosa;

	public Tool() { scale=12; power=PRECISION; direction=1; isTimed=true;
		click_x = click_y = NO_WHERE; }
   public Tool(int scale,int dir, int strength) { this.scale = scale;
      power=PRECISION;
      this.direction = dir; this.strength = strength;
		// Strength 1 gives power 42, strength 2 gives 32.
		if(strength==1)
   		power=PRECISION*2/3;
		else if(strength==2)
   		power=PRECISION/2;
		click_x = click_y = NO_WHERE; }

	/** В частных случаях можно создать один и тот же экземпляр.
	 * Но по умолчанию - для каждого рабочего потока создается СВОЙ экземпляр.
	 * Если есть какие-то внутренние массивы рабочих массивов - эта фукция должна их создать */
	public abstract int [] allocWorkRep();

   /*Функция применения инструмента. Должна быть вызвана и initTool (не важно, когда раньше)*/
	public abstract void apply(int [] ptRep, int [] workRep, int x0, int y0);
	/** Вызов этой функции означает переинициализацию инструмента для новой мыши.
	 Он может пригодиться, например при создании локальных частных переменных (power)
	 для скоростной фукции движения мыши - необхожимо понимать какова величина
	 локального перемещения мыши */
	public void initTool(int x,int y, int w, int h)
		{
		// The first call after construction uses its own point, so the step is zero.
		if(click_x==NO_WHERE) {click_x=x;click_y=y;}

		int dx=x-click_x;
		int dy=y-click_y;
		sina=(int)(PRECISION*Math.sin(alfa=Math.atan2(dx,dy)));
		cosa=(int)(PRECISION*Math.cos(alfa));
		click_x=x;
		click_y=y;
   	this.w=w; w1=w-1; this.h=h; h1=h-1;
		// The mouse step length, at least 2 and capped at rad/2. rad comes from the previous
		// usePicSize call.
		loc_power = (int)Math.max(2, Math.sqrt(dx* (double)dx +dy*dy));
		loc_power = Math.min(rad/2, loc_power);
	   if(strength==1)
   		loc_power = loc_power*2/3;
		else if(strength==2)
   		loc_power = loc_power/2;
		// The largest step in the current stroke. terminateTool resets it.
		max_loc_power = Math.max(max_loc_power, loc_power);
		usePicSize(w, h);
		}
	/** Запоминание размера изображения, действует на все следующие вызовы функции apply */
	protected void usePicSize(int w, int h)
   	{
		picW = w;
		picH = h;
		int min = Math.min(w, h);
		// rad is scale percent of the shorter side: scale 12 on 1000x800 gives rad 96, r2 9216, d
		// 193.
		rad=d=r2=scale*min/100;
		r2=(int)((float)r2*r2);
		d=2*d+1;
		this.w = w;
		this.h = h;
   	}

	/** Инициализация перед началом нового штриха*/
	public void terminateTool()
		{
   	max_loc_power = 0;
		}

	/**Инструменты  локального черт должны определить эту функцию: границу их влияния*/
	protected Rect getToolRect(int x, int y)
		{
    	// Before any initTool the tool affects nothing.
    	if(click_x==NO_WHERE || click_y==NO_WHERE)
    		{
			return(new Rect(0,0,0,0));
    		}
		return new Rect(-rad+x,-rad+y,x+rad,y+rad);
		}

	/** Основная функция вычисления смещения*/
	protected void do_shift(int i0,int j0,int[]pps,int absw,int u_a,int v_a,int[]dest)
		{
	  if(pps==null)
	     return;
	  int  u_h,v_h,i,j;
	  int w11,w12,w21,w22,v_l,u_l;
	  int ret_x,ret_y;
	  // Floor division for negatives: -1 gives -1, not 0.
	  if(u_a>=0)
	    u_h=u_a/PRECISION;
	  else
	    u_h=(u_a-PRECISION+1)/PRECISION;
	  if(v_a>=0)
	    v_h=v_a/PRECISION;
	  else
	    v_h=(v_a-PRECISION+1)/PRECISION;
	  i=i0+u_h;
	  j=j0+v_h;
	  /* Если далеко за пределы - нулевой сдвиг */
	  if (i<0||i>=w1-1 ||j<0 ||j>=h1-1)
	    { dest[1]=0;dest[0]=0;return;}
	  /* Прижать к внутренней области сетки */
   	i=Math.max(1-i0,Math.min(w-2-i0,u_h));
   	j=Math.max(1-j0,Math.min(h-2-j0,v_h));

	  u_l=u_a-i*PRECISION;
	  v_l=v_a-j*PRECISION;
	  // pps stores an (x, y) pair per cell, rows w cells wide, so every index is doubled.
	  int ptrWest=(absw+i+w*j)*2;
	  int ptrEast=ptrWest+2;    //  Восток  
	  int ptrNorth=ptrWest+2*w;  // Север
	  int ptrNorthEast=ptrWest+2*(w+1);
	  /* билинейная интерполяция */
	  w11=(PRECISION-u_l)*(PRECISION-v_l);
	  w12=(PRECISION-v_l)*u_l;
	  w21=(PRECISION-u_l)*v_l;
	  w22=u_l*v_l;
	  
	  // dest holds u_a plus the interpolated displacement, still in 1/64 units.
	  ret_x=u_a+(pps[ptrWest]*w11+pps[ptrEast]*w12+pps[ptrNorth]*w21+pps[ptrNorthEast]*w22)/MAX_PREC;
	  ret_y=v_a+(pps[ptrWest+1]*w11+pps[ptrEast+1]*w12+pps[ptrNorth+1]*w21+pps[ptrNorthEast+1]*w22)/MAX_PREC;
	  dest[0]=ret_x;
	  dest[1]=ret_y;
	  }

	/** Обслуживающая функция - расчет экспоненты*/
	protected int expx(int d)
      {
      int i;
      if (mask[0]==0)
         {
         for(i= 0;i<PRECISION;i++)
            mask[i]=(int)(PRECISION*Math.exp(-4.*i*i/PRECISION/PRECISION));
         }
      if(d<0) d=-d;
      if (d<PRECISION)
        return mask[d];
      return 0;
      }
   }/*Tool*/
