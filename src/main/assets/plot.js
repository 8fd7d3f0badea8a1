// Drawing shared by chart.html and chart2.html: draw() paints S = {s: series [{n name, c colour,
// a axis, p points [t,v] or null, ds dashed}], a: axes [{u unit, lo, hi, k series count, c}],
// t0, t1: time range, tz: offset added to times before reading them with getUTC*, ut: units above
// the axes} on the canvas cv, and again when the window is resized.
function nice(x){var p=Math.pow(10,Math.floor(Math.log(x)/Math.LN10)),m=x/p;return (m<=1?1:m<=2?2:m<=5?5:10)*p}
function p2(n){return (n<10?'0':'')+n}
function draw(){
  var W=window.innerWidth,H=window.innerHeight,dp=window.devicePixelRatio||1;
  cv.width=W*dp;cv.height=H*dp;cv.style.width=W+'px';cv.style.height=H+'px';
  var g=cv.getContext('2d'),i,j,x,y;g.setTransform(dp,0,0,dp,0,0);
  g.fillStyle='#fff';g.fillRect(0,0,W,H);
  if(!S||W<40||H<40)return;
  var fs=W<420||H<240?10:12;g.font=fs+'px sans-serif';g.textBaseline='middle';
  var lx=4,ly=fs/2+3,lines=1;
  for(i=0;i<S.s.length;i++){
    var s=S.s[i],w=g.measureText(s.n).width+fs*2+6;
    if(lx>4&&lx+w>W-4){lx=4;ly+=fs+4;lines++}
    g.strokeStyle=s.c;g.lineWidth=2;g.setLineDash(s.ds?[4,3]:[]);
    g.beginPath();g.moveTo(lx,ly);g.lineTo(lx+fs*1.5,ly);g.stroke();g.setLineDash([]);
    g.fillStyle='#222';g.textAlign='left';g.fillText(s.n,lx+fs*1.5+4,ly);lx+=w;
  }
  if(!(S.t0<=S.t1)){g.textAlign='center';g.fillStyle='#888';g.fillText('No data',W/2,H/2);return}
  var top=lines*(fs+4)+(S.ut?1.8:1)*fs,bot=H-2.5*fs-8,ph=bot-top;if(ph<10)return;
  // value axes: first on the left, the others on the right
  var L=0,R=0,nt=Math.max(2,Math.floor(ph/(fs*2.6)));
  for(i=0;i<S.a.length;i++){
    var a=S.a[i];if(!(a.lo<=a.hi)){a.lo=0;a.hi=1}
    var lo=a.lo,hi=a.hi;if(hi-lo<1e-9){lo-=1;hi+=1}
    var st=nice((hi-lo)/nt);a.st=st;a.lo2=Math.floor(lo/st)*st;a.hi2=Math.ceil(hi/st)*st;
    a.d=Math.max(0,Math.ceil(-Math.log(st)/Math.LN10-1e-9));a.w=S.ut?g.measureText(a.u).width:0;
    for(x=a.lo2;x<=a.hi2+st/2;x+=st)a.w=Math.max(a.w,g.measureText(x.toFixed(a.d)).width);
    a.w+=8;if(i==0){a.x=L=a.w}else{a.x=R;R+=a.w}
  }
  if(S.a.length<2)R=fs*1.5;
  var left=L,right=W-R,pw=right-left;if(pw<10)return;
  for(i=1;i<S.a.length;i++)S.a[i].x=right+S.a[i].x;
  var tA=S.t0,tB=S.t1;if(tB-tA<1000){tA-=1800000;tB+=1800000}
  function X(t){return left+(t-tA)/(tB-tA)*pw}
  g.lineWidth=1;
  for(i=0;i<S.a.length;i++){
    var a=S.a[i],rl=i==0,ty=rl?a.x-4:a.x+4;g.fillStyle=a.k==1?a.c:'#444';g.textAlign=rl?'right':'left';
    for(x=a.lo2;x<=a.hi2+a.st/2;x+=a.st){
      y=bot-(x-a.lo2)/(a.hi2-a.lo2)*ph;
      if(i==0){g.strokeStyle='#e4e4e4';g.beginPath();g.moveTo(left,y);g.lineTo(right,y);g.stroke()}
      g.fillText(x.toFixed(a.d),ty,y);
    }
    if(S.ut)g.fillText(a.u,ty,top-fs*1.1);
    g.strokeStyle='#999';g.beginPath();g.moveTo(a.x+.5,top);g.lineTo(a.x+.5,bot);g.stroke();
  }
  // time ticks: local time = epoch + tz, read with getUTC*
  var M=60000,Hr=3600000,Dy=86400000,steps=[1000,2000,5000,10000,15000,30000,M,2*M,5*M,10*M,15*M,30*M,Hr,2*Hr,3*Hr,6*Hr,12*Hr,Dy,2*Dy,7*Dy,14*Dy,30*Dy,91*Dy,365*Dy];
  var want=(tB-tA)/Math.max(1,Math.floor(pw/(fs*5))),step=steps[steps.length-1];
  for(i=0;i<steps.length;i++)if(steps[i]>=want){step=steps[i];break}
  var tz=S.tz,prev='';g.textAlign='center';g.textBaseline='top';g.fillStyle='#444';
  for(var lt=Math.ceil((tA+tz)/step)*step;lt<=tB+tz;lt+=step){
    var d=new Date(lt),ds=p2(d.getUTCMonth()+1)+'/'+p2(d.getUTCDate()),l1,l2='';
    if(step<Dy){l1=p2(d.getUTCHours())+':'+p2(d.getUTCMinutes())+(step<M?':'+p2(d.getUTCSeconds()):'');if(ds!=prev)l2=ds;prev=ds}
    else{l1=ds;var yr=''+d.getUTCFullYear();if(yr!=prev)l2=yr;prev=yr}
    x=X(lt-tz);
    g.strokeStyle='#e4e4e4';g.beginPath();g.moveTo(x+.5,top);g.lineTo(x+.5,bot);g.stroke();
    g.fillText(l1,x,bot+fs/2+2);if(l2)g.fillText(l2,x,bot+1.5*fs+4);
  }
  g.strokeStyle='#999';g.strokeRect(left+.5,top+.5,pw,ph);
  // lines (dashed where s.ds), clipped to the plot; gaps at missing values, dots for lone points
  g.save();g.beginPath();g.rect(left,top-2,pw,ph+4);g.clip();g.lineWidth=fs>10?2:1.5;g.lineJoin='round';
  for(i=0;i<S.s.length;i++){
    var s=S.s[i],a=s.a,p=s.p,on=false;g.strokeStyle=g.fillStyle=s.c;g.setLineDash(s.ds?[6,4]:[]);g.beginPath();
    for(j=0;j<p.length;j++){
      if(!p[j]){on=false;continue}
      x=X(p[j][0]);y=bot-(p[j][1]-a.lo2)/(a.hi2-a.lo2)*ph;
      if(on)g.lineTo(x,y);else g.moveTo(x,y);
      if(!on&&!p[j+1])g.fillRect(x-1.5,y-1.5,3,3);on=true;
    }
    g.stroke();
  }
  g.restore();
}
window.addEventListener('resize',draw);
