/*
 * Drives a map character one update at a time. update reads the motion code and does one of these:
 * walks toward a target taken from a queued tile path, turns on the spot, waits, plays an
 * animation until it runs out, patrols back and forth, or chases the player and then walks back to
 * its route point. Every walking step except the chase and the return goes through moveOneStep,
 * which asks the owner about blocking and map bounds and scrolls the view when cameraFollows is
 * set. When a scripted motion ends, savedMotion is restored, any pending effect goes to
 * GameScreen.finishEvent, and the owner's role wait is released.
 */
import java.util.Vector;

public final class Role extends Unit 
{
	
	Vector queue=new Vector();
	private int targetX, targetY;
	int walkSpeed=2;
	
	boolean cameraFollows=false;
	boolean paused=false;
	/**
	 * A value of -1 means no hold; setHold stores a non-negative value, and then update counts
	 * holdCounter up.
	 */
	int holdTime=-1;
	int holdCounter=0;

	int waitCount=0;
	int stepPeriod=0;
	int tick;
	boolean removed=false;
	boolean removedOnMap=false;
	/**
	 * Queued path steps stored as "column&row" strings; setPath fills the queue and motions 2 and
	 * 3 take one step each time the target is reached.
	 */
	Vector pathSteps=null;
	
	/**
	 * The counter is reset so that a new hold counts from zero.
	 */
	static void setHold(Role en, int t) {
	  en.holdTime=t;
		en.holdCounter=0;	
	}
	
	public Role(GameScreen canvas, int x, int y, int motion, int walkSpeed, int place, int stepPeriod, int dir) {
		
		super(canvas, x, y, place, stepPeriod, null, dir);
		this.walkSpeed=walkSpeed;
		this.stepPeriod=stepPeriod;
		this.motion=motion;
		facing=0;
		cameraFollows=false;
	  moving=false;	
	}
	
	// Facing values: -1 left, 0 up, 1 right, 2 down.

	static void animateFacing(Role ai) {
		
		// Right, up, left and down select actions 7, 4, 6 and 5; any other facing leaves the
		// current action unchanged.
		switch(ai.facing) {
		
		case 1: // right
		  ai.setAction(7, ai.owner.animOf(ai));
		  break;
		
		case 0: // up
	    ai.setAction(4, ai.owner.animOf(ai));
	    break;
		  		
		case -1: // left
		  ai.setAction(6, ai.owner.animOf(ai));
		  break;
		  
		case 2: // down
		  ai.setAction(5, ai.owner.animOf(ai));
		  break;

		}
		
	}

	static void animateWalk(Role ai) {	
	  
	  if(ai.objId==34) {
	    System.out.print("");
	  }
	  
	  // Right, up, left and down select actions 3, 0, 2 and 1.
	  switch (ai.facing) {

	  	case 1: // right
		  	ai.setAction(3, ai.owner.animOf(ai));
			  break;
	  	  
		  case 0: // up
	  		ai.setAction(0, ai.owner.animOf(ai));
	  		break;
				
			case -1: // left
	  		ai.setAction(2, ai.owner.animOf(ai));
	  		break;
	  		
			case 2: // down
	  		ai.setAction(1, ai.owner.animOf(ai));
	  		break;
		  
	  }
	
	}

	static void advanceFrame(Role ai) {
		// The frame advances once every two frame ticks and wraps at the action's frame count;
		// e.g. frameTick 9 with a 4-frame action gives (9/2)%4 = 0. An action index past the table
		// falls back to action 0, frame 0.
		if(ai.action<ai.owner.animOf(ai).wind.length) {
		  ai.actionFrame=(GameScreen.frameTick/2)%ai.owner.animOf(ai).wind[ai.action].length;
		}
		else {
		  ai.action=0;
		  ai.actionFrame=0;
		}
		
	}

  private static void endAction(Role ai) {
  	ai.motion=ai.savedMotion;
  	if(ai.owner.yanwuAnimation!=null) Animation.clear(ai.owner.yanwuAnimation);
  	ai.owner.yanwuAnimation=null;
		
  	// The null check means finishEvent and endRoleWait run only once for each pending effect.
  	if(ai.effect!=null) {
      GameScreen.finishEvent(ai.effect); 	  	
  		ai.effect=null;
  		ai.owner.endRoleWait();
  	}

	}

	static void update(Role ai) {
  	
  	int px, py;
  	
  	advanceFrame(ai);
  	
  	// Once the counter has passed 3, it is pulled back to 4 after exceeding 1000, so it stays
  	// above 3 without growing without bound.
  	if(ai.holdTime>=0) {
  	ai.holdCounter++;
  	if(ai.holdCounter>3) {
  		
  		if(ai.holdCounter>1000) {
  			ai.holdCounter=4;
  		}
  		
  	}
  	}
  	
	  switch(ai.motion) {
	  	
	  	case 2:
	  	case 3:
	  		
	  		// On arrival the next queued step becomes the target. With no steps left, motion 2
	  		// only restores savedMotion, while motion 3 also completes the script event, resets
	  		// step, records the position and releases the wait.
	  		if(ai.posX==ai.targetX && ai.posY==ai.targetY) {
	  			
	  			
	  			if(ai.pathSteps!=null && ai.pathSteps.size()>0) {
	  			  
	  			  // next path step is stored as "column&row"
	  			  String s=(String)ai.pathSteps.elementAt(0);
	  			  ai.pathSteps.removeElementAt(0);
	  			  int index=s.indexOf("&");
	  			  String ss=s.substring(0,index);
	  			  s=s.substring(index+1,s.length());
	  			  // Tile coordinates become pixels; e.g. "3&5" with 16-pixel tiles gives the
	  			  // target (48, 80).
	  			  setTarget(ai, Integer.parseInt(ss)*TileMap.tileWidth, Integer.parseInt(s)*TileMap.tileHeight);
	  			  
	  				 
	  			}
	  			else {
	  			  
	  			  ai.cameraFollows=false;
	  				animateWalk(ai);
	  				if(ai.motion!=3) ai.motion=ai.savedMotion;
	  				else {
	  				  ai.paused=false;
	  				  ai.motion=ai.savedMotion;
	  				  GameScreen.finishEvent(ai.effect);
	  		    	ai.effect=null;
	  		    	ai.step=0;
	  				  ai.owner.recordEvent(ai.objId, ai.posX, ai.posY, ai.owner.currentMapId);
	  		    	ai.owner.endRoleWait();
	  		    	return;
	  				}
	  			}
	  			
	  		}
	  		else {
	  		
	  			// The x gap is checked before the y gap, so the walk covers the horizontal leg
	  			// first and then the vertical one.
	  			if(ai.posX < ai.targetX) {
	  				ai.facing=1;
	  			}
	  			else if(ai.posX > ai.targetX) {
	  				ai.facing=-1;
	  			}
	  			else if(ai.posY < ai.targetY) {
	  				ai.facing=2;
	  			}
	  			else if(ai.posY > ai.targetY) {
	  				ai.facing=0;
	  			}
	  			
	  
	  			moveOneStep(ai, ai.walkSpeed);
	  			// A gap smaller than walkSpeed is closed directly so the equality test above can
	  			// pass; e.g. speed 2 from 45 toward 48 steps to 47, then snaps to 48.
	  			if(Math.abs(ai.targetX-ai.posX)<ai.walkSpeed) ai.posX=ai.targetX;
	  			if(Math.abs(ai.targetY-ai.posY)<ai.walkSpeed) ai.posY=ai.targetY;
	  		}
	  		break;
	  	
	  	// turn on the spot every fifth tick
	  	case 11:
	  		
	  		// Every fifth frame tick the facing turns clockwise: left, up, right, down.
	  		if(GameScreen.frameTick%5==0) {
	  
	  		switch(ai.facing) {
	  			
	  			case -1:
	  				ai.facing=0;
	  				animateWalk(ai);
	  				break;
	  				
	  			case 0:
	  				ai.facing=1;
	  				animateWalk(ai);
	  				break;
	  			
	  			case 1:
	  				ai.facing=2;
	  				animateWalk(ai);
	  				break;
	  				
	  			
	  			case 2:
	  				ai.facing=-1;
	  				animateWalk(ai);
	  				break;
	  			
	  		}
	  		
	  		}
	  		
	  		break;
	  		
	  	case 4:
	  		
	  		// Motion 4 stays idle for waitCount updates before it restores savedMotion.
	  		if(ai.waitCount>0) {
	  			ai.waitCount--;
	  			return;
	  		}
	  		ai.motion=ai.savedMotion;
	  		
	  		if(ai.effect!=null) {
		    	GameScreen.finishEvent(ai.effect);
		    	ai.effect=null;
		    	ai.owner.endRoleWait();
	  		}
	  		
	  		return;
	  		
	  	case 10:
	  	case 12:
	  		// Motions 10 and 12 count delay only on even frame ticks and end once delay exceeds
	  		// the value Animation.getFrameCount returns for entry 0 of the motion's animation.
	  		if(GameScreen.frameTick%2!=0) return;
	  		
	  		ai.delay++;
	  		
	  		Animation lc=ai.owner.getAnimation(ai.motion);
	  		
	  		if(ai.delay>Animation.getFrameCount(lc, 0)) {
	  			endAction(ai);
	  			return;
	  		}
	  		
	  		break;
	  		
	  	case 13:

				// Motion 13 ends once delay exceeds 10, with no dependence on the tick.
				ai.delay++;
				if(ai.delay>10) {
					endAction(ai);
					return;
				}	  		
	  		
	  		break;
	  		
		  case 14: // chase the player while close
	
	  		px=ai.owner.player.posX;
	  		py=ai.owner.player.posY;
				// A coordinate of -1 skips the update.
				if(ai.posX==-1 || ai.posY==-1) break;
				
				// The chase goes on while both axis gaps are under 60. Each axis moves by
				// walkSpeed on its own, so the character can move diagonally. Once the player is
				// out of range, motion 15 walks it back.
				if(isWithin(ai.posX, ai.posY, px, py, 60)) {
					if(ai.posX<px) {
						ai.posX+=ai.walkSpeed;
					}
					else if(ai.posX>px) {
						ai.posX-=ai.walkSpeed;
					}
					if(ai.posY<py) {
						ai.posY+=ai.walkSpeed;
					}
					else if(ai.posY>py) {
						ai.posY-=ai.walkSpeed;
					}
					
				// The facing follows the larger axis gap, and a tie counts as horizontal.
				if(Math.abs(ai.posX-px)<Math.abs(ai.posY-py)) {
					if(py>ai.posY) ai.facing=2;
					else ai.facing=0;
				}
				else {
					if(px>ai.posX) ai.facing=1;
					else ai.facing=-1;
				}
				
				animateFacing(ai);
				}
				else {
					ai.motion=15;
				}
	  	
				break;
	  		
	  	case 15: // walk back to the route point
	  		// route holds the return point, and pathIndex holds the facing to restore on arrival.
	  		int x=ai.route[0];
	  		int y=ai.route[1];
				
				if(ai.posX==-1 || ai.posY==-1) break;
					
					// A depth of 1 with a strict comparison needs an exact match, which the
					// clamping below makes reachable.
					if(isWithin(ai.posX, ai.posY, x, y, 1)) {
						ai.motion=ai.savedMotion;
						ai.facing=ai.pathIndex;
						animateFacing(ai);
					}
					else {
						if(ai.posX < x) {
							ai.posX+=ai.walkSpeed;
						if(ai.posX>x) ai.posX=x;
					}
					else if(ai.posX > x) {
						ai.posX-=ai.walkSpeed;
						if(ai.posX<x) ai.posX=x;
					}
					if(ai.posY<y) {
						ai.posY+=ai.walkSpeed;
						if(ai.posY>y) ai.posY=y;
					}
					else if(ai.posY > y) {
						ai.posY-=ai.walkSpeed;
						if(ai.posY<y) ai.posY=y;
					}
					
					if(Math.abs(ai.posX-x)<Math.abs(ai.posY-y)) {
						if(y>ai.posY) ai.facing=2;
						else ai.facing=0;
					}
					else {
						if(x>ai.posX) ai.facing=1;
						else ai.facing=-1;
					}
					
					animateFacing(ai);
				}

				
	  		break;
	  		
	  	case 1:
	  		// Patrol runs only when gameState is neither 3 nor 12.
	  		if(GameScreen.gameState!=3 && GameScreen.gameState!=12) {
	  			
		  		// Motion 1 is saved so that motion 15 can restore it after the chase.
		  		if(ai.owner.isPaused && ai.moving && isWithin(ai.posX, ai.posY, ai.owner.player.posX, ai.owner.player.posY, 40)) {
		  			ai.savedMotion=ai.motion;
		  			ai.motion=14;	
		  			return;
		  		}
	  			
	  		ai.tick++;
	  		if(ai.tick==1000) ai.tick=0;	  		
	  		// Even phases of tick/stepPeriod only animate, and odd phases move one pixel. For
	  		// stepPeriod 20, ticks 0–19 stand still, while tick 20 turns around and ticks 20–39
	  		// walk.
	  		if(ai.tick/ai.stepPeriod%2==0) {
	  			animateWalk(ai);
	  			return;
	  		}
	  		if(ai.tick%ai.stepPeriod==0) {
	  			
	  		// turn around
	  		if(ai.facing==-1) 
	  			ai.facing=1;
	  		else if(ai.facing==1)
	  			ai.facing=-1;
	  		else if(ai.facing==0) 
	  			ai.facing=2;
	  		else if(ai.facing==2) 
	  			ai.facing=0;

	  		}
	  		animateFacing(ai);
	  		moveOneStep(ai, 1);
	  		return;
	  		}
	  		break;

	  }

  }
	
	
	static void setTarget(Role ai, int targetX, int targetY) {
	  
	  ai.targetX=targetX;
	  ai.targetY=targetY;
	  
	  
	}
	
	
	/**
	 * A null array leaves the existing queue untouched; otherwise the queue is replaced, in
	 * reverse order when forward is false.
	 */
	public static void setPath(Role ai, int[][] steps, boolean forward) {
	  
	  
	  if(steps==null) return;
    if(ai.pathSteps==null) ai.pathSteps = new Vector();
    else ai.pathSteps.removeAllElements();
    
    if(forward) {
	    for(int j=0; j<=steps.length-1; j++) ai.pathSteps.addElement(steps[j][0]+"&"+steps[j][1]);
    }
    else {
      for(int j=steps.length-1; j>=0; j--) ai.pathSteps.addElement(steps[j][0]+"&"+steps[j][1]);	  	
    }

	}	
	
	private static boolean moveOneStep(Role ai, int speed) {
	  
	  // When this role is the owner's target, it plays the walk animation and reports success
	  // without moving.
	  if((Object)ai.owner.target==(ai)) {
	    animateWalk(ai);
	    return true;
	  }
	  boolean moveTo=true;
	  
	  ai.animateFacing(ai);
    switch(ai.facing) {
    
    
    	case 1:
  			// A step needs isBlocked to return 0 and the destination to lie inside the map;
  			// otherwise the position stays the same and false is returned.
  			if(ai.owner.isBlocked(ai.facing, speed, ai.posX, ai.posY, ai)==0 && ai.owner.isInsideMap(ai.posX+speed, ai.posY)) {
  				ai.posX+=speed;
  				// The view scrolls by the same amount so the character stays in the same place on
  				// screen.
  				if(ai.cameraFollows) 
  				  ai.owner.scrollRight(speed);
  			}
  			else moveTo=false;

    		break;
    		
    	case -1:
  			if(ai.owner.isBlocked(ai.facing, speed, ai.posX, ai.posY, ai)==0 && ai.owner.isInsideMap(ai.posX-speed, ai.posY)) {
  				ai.posX-=speed;
  				if(ai.cameraFollows) 
  				  ai.owner.scrollLeft(speed);
  			}
  			else moveTo=false;
  			break;
  			
    	case 2:
  			if(ai.owner.isBlocked(ai.facing, speed, ai.posX, ai.posY, ai)==0 && ai.owner.isInsideMap(ai.posX, ai.posY+speed)) {
  				ai.posY+=speed;
  				if(ai.cameraFollows) 
  				  ai.owner.scrollDown(speed);
  			}
  			else moveTo=false;
  			break;
  			
    	case 0:
  			if(ai.owner.isBlocked(ai.facing, speed, ai.posX, ai.posY, ai)==0 && ai.owner.isInsideMap(ai.posX, ai.posY-speed)) {
  				ai.posY-=speed;
  				if(ai.cameraFollows) 
  				  ai.owner.scrollUp(speed);
  			}
  			else moveTo=false;
  			break;
    		
    		
    }
    
    return moveTo;
    
	}
	
	private static boolean isWithin(int x1, int y1, int x2, int y2, int depth) {
		
		// While GameScreen.GO is set, every check fails, so a chase never starts or continues, and
		// motion 15 never detects that it has arrived.
		if(GameScreen.GO) {
		  return false;
		}
		
		
		// The comparison is strict, so a depth of 60 accepts gaps of up to 59 on each axis.
		if(Math.abs(x1-x2)<depth && Math.abs(y1-y2)<depth) {
			return true;
		}
		return false;
		
	}
	
	
	
}
