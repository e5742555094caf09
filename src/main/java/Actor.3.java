import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * An Actor is either a sprite template in the static sprites table, loaded by id and
 * reference-counted, or an instance that copyState links to a template's frames and sequences. The
 * static part also holds the depth-sorted draw list and the isometric grid helpers.
 */
public class Actor implements PlayerListener
{

	public int seqPos;

	public int frameTimer;

	public byte[] commands;

	public int loopCount;

	public int variant;

	public byte[] byteData;

	public int orientation;

	public int activeSlot;

	public int posX;

	public int posY;

	public int dX;

	public int[] values;

	public int dY;

	public int boundsLeft;

	public int boundsTop;

	public int boundsRight;

	public int boundsBottom;

	public int lifetime;

	public int age;

	public int topEdge;

	public byte collisionMask;

	public short category;

	public short subType;

	public short column;

	public Unit unit;

	public Vector items;

	public boolean active;

	public boolean alive;

	public boolean redraw;

	public short row;

	public boolean useReverseTransform;

	public boolean succeeded;

	public boolean marked;

	public boolean opened;

	public boolean released;

	public Actor[] children;

	public Actor[] targets;

	public short stepCount;

	public boolean waitedForRelease;

	public static Unit sharedUnit;

	public Animation animation;

	public Animation altAnimation;

	public Animation extraAnimation;

	public byte tag;

	public byte linkIndex;

	public byte layer;

	public byte level;

	public Actor parent;

	public static Image[] images;

	/**
	 * The low 7 bits give how many consecutive image slots, starting at this index, hold variants
	 * of one image.
	 */
	public static byte[] imageCounts;

	public static boolean[] managedImages;

	public static int[] imageRefs;

	public short[][] sequences;

	public short[] currentSequence;

	public int spriteId;

	public byte[][] frames;

	public int imageVariant;

	public int sequenceId;

	public int instanceCount;

	public long partMask;

	public static Vector spriteRequests;

	public static byte[] tiles;

	public static Actor[] sprites;

	public static int[] spriteRefs;

	public static byte[] imageData;

	public static int drawCount;

	public static int drawStart;

	public static Actor[] drawList;

	public static Graphics graphics;

	public Game game;

	public static int screenWidth;

	public static int marginX;

	public static int marginY;

	public static Actor current;

	public static Random random;

	public String[] messages;

	public static short[][] counters;

	public static int delayTicks;

	public static int originX;

	public static int originY;

	public static int gameMode;

	public static Actor activeObject;

	public static Actor selected;

	public Unit text;

	public static Actor player;

	public static Actor companion;

	public static Actor area;

	public static int exitCode;

	public int savedExitCode;

	public static boolean paused;

	public Widget widget;

	public static boolean busy;

	public static int resourceIndex;

	public static int counter;

	public static byte[] queue;

	public static byte[] effects;

	public static byte[] flags;

	public static byte[] indices;

   public boolean drawFrame(int x, int y)
    {
        if ( alive && active )
        {
            x += posX;
            y += posY;
            orientation = getOrientation();
            int tOrientation = 0;
            // Frame layout: the low two bits of byte 0 give the movement type. Bytes 1 to 4 hold
            // left extent, height, right extent and width. From byte 5 each part takes 4 bytes: x,
            // y and a big-endian tile index.
            byte[] frame = frames[variant];
            int whichMov = frame[0] & 3;
            switch ( orientation )
            {
                case 1:
                    if ( whichMov == 4 )
                    {
                        tOrientation = 270;
                    }
                    break;
                case 2:
                    if ( whichMov == 3 )
                    {
                        tOrientation = 1;
                    }
                    else if ( whichMov == 4 )
                    {
                        tOrientation = 180;
                    }
                    break;
                case 3:
                    if ( whichMov == 2 )
                    {
                        tOrientation = 2;
                    }
                    else if ( whichMov == 4 )
                    {
                        tOrientation = 90;
                    }
                    break;
                default:
                    break;
            }

            // each part of the frame owns one bit of partMask
            long bit;
            if ( useReverseTransform )
            {
                // With n parts the reverse walk gives the first part bit n-1, so the mask is read
                // from its highest part bit down. 17 bytes give 3 parts and a start bit of 4.
                // Subtraction binds tighter than the shift.
                bit = 1L << ( (frame.length - 5) >> 2 ) - 1;
            }
            else
            {
                bit = 1;
            }
            for ( int i = 5; i < frame.length; )
            {
                // A partMask of -1 draws every part. Otherwise the bit also moves on for skipped
                // parts, so each part keeps its own bit.
                if ( partMask != -1 && ( partMask & bit ) == 0 )
                {
                    i += 4;
                    if ( useReverseTransform )
                    {
                        bit >>= 1;
                    }
                    else
                    {
                        bit <<= 1;
                    }
                    continue;
                }
                if ( useReverseTransform )
                {
                    bit >>= 1;
                }
                else
                {
                    bit <<= 1;
                }
                int partX = frame[i++];
                int partY = frame[i++];
                int fIdx = (short)( (short)( frame[i++] & 0xff ) << 8 )
                        | (short)( frame[i++] & 0xff );
                // the high bit of the tile index mirrors the part
                if ( ( fIdx & 0x8000 ) != 0 )
                {
                    fIdx &= 0x7fff;
                    if ( tOrientation == 2 )
                    {
                        tOrientation = 0;
                    }
                    else
                    {
                        tOrientation = 2;
                    }
                }
                // Tile entries are 5 bytes: unsigned x and y in the image, signed width and
                // height, and the image index.
                fIdx *= 5;
                int x1 = tiles[fIdx++] & 0xff;
                int y1 = tiles[fIdx++] & 0xff;
                byte w = tiles[fIdx++];
                byte wh = tiles[fIdx++];
                int imageIdx = tiles[fIdx] & 0xff;
                short imCharCount = imageCounts[imageIdx];
                // A variant number past the image's count falls back to the base image.
                if ( imageVariant < ( imCharCount & 0x7f ) )
                {
                    imageIdx += imageVariant;
                }
                Image image = images[imageIdx];

                if ( whichMov == 2 || whichMov == 4 || whichMov == 8 )
                {
                    // Here facing 2 flips the part vertically and facing 3 flips it horizontally
                    // about the actor's origin, so the far edge lands where the near edge was.
                    switch ( orientation )
                    {
                        case 2:
                            partY = -partY - wh;
                            break;
                        case 3:
                            partX = -partX - w;
                            if ( redraw )
                            {
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                Main.graphics.drawRegion( image, x1, y1, w, wh, tOrientation, x + partX, y + partY, 20 );
            }
            redraw = false;
            return false;
        }
        return false;
    }


    private int getOrientation()
    {
        // A non-negative activeSlot pins the facing and overwrites orientation. -1 lets movement
        // decide.
        if ( activeSlot >= 0 )
        {
            return orientation = activeSlot;
        }
        int result = orientation;
        switch ( frames[variant][0] & 3 )
        {

            // Horizontal-only frames face 3 when moving left and 1 when moving right. When idle, a
            // facing of 1 or 3 is kept and any other becomes 3.
            case 2:
                if ( dX != 0 )
                {
                    if ( dX < 0 )
                    {
                        result = 3;
                    }
                    else
                    {
                        result = 1;
                    }
                }
                else
                {
                    if ( result == 1 || result == 3 )
                    {
                    }
                    else
                    {
                        result = 3;
                    }
                }
                break;
            // Vertical-only frames face 0 when moving up and 2 when moving down. When idle, 0 or 2
            // is kept and any other becomes 0.
            case 3:
                if ( dY != 0 )
                {
                    if ( dY < 0 )
                    {
                        result = 0;
                    }
                    else
                    {
                        result = 2;
                    }
                }
                else
                {
                    if ( result == 0 || result == 2 )
                    {
                    }
                    else
                    {
                        result = 0;
                    }
                }
                break;
            case 4:
                if ( Math.abs( dY ) >= Math.abs( dX ) )
                {
                    if ( dY != 0 )
                    {
                        if ( dY < 0 )
                        {
                            result = 0;
                        }
                        else
                        {
                            result = 2;
                        }
                    }
                }
                else
                {
                    if ( dX != 0 )
                    {
                        if ( dX < 0 )
                        {
                            result = 3;
                        }
                        else
                        {
                            result = 1;
                        }
                    }
                }
                break;
            default:
        }


        return result;
    }


    public void update()
    {
        if ( !alive )
        {
            return;
        }

        // The sequence step runs before the move, so a velocity it sets applies in the same
        // update. The cell is recomputed from the new position.
        advanceSequence();
        posX += dX;
        posY += dY;
        column = toColumn( posX, posY );
        row = toRow( posX, posY );

        age++;
        // A lifetime of 0 or less never expires. Lifetime 30 keeps the actor for 30 updates and
        // turns it off on the 31st.
        if ( lifetime > 0 && age > lifetime )
        {
            active = false;
            markInactive();
        }
    }


    public void setSequence( int index )
    {
        currentSequence = sequences[index];
        // The header is 6 shorts: [0] loop count (0 or less loops forever), [1] step format, [2]
        // end flags. Steps start at index 6. A zero timer makes the next advance read the first
        // step at once.
        seqPos = 6;
        loopCount = 0;
        frameTimer = 0;
        sequenceId = index;
    }


	public void selectSequenceFrame( int seq, int frame )
	{
		short[] sequence = sequences[seq];
		// Only formats whose steps carry a variant are looked up; otherwise variant is left
		// unchanged. Steps are delay, x, y, variant (4 shorts), or for format 4 delay, variant (2
		// shorts). So frame 2 of a 4-short format reads index 6 + 3 + 8 = 17.
		if ( ( sequence[1] & 0x10 ) > 0 || sequence[1] == 4 )
		{
			int offset;
			if ( sequence[1] != 4 )
			{
				offset = 3 + frame * 4;
			}
			else
			{
				offset = 1 + frame * 2;
			}
			variant = sequence[6 + offset] & 0xfff;
		}
	}


	// steps the current sequence: each step holds a delay, optionally a movement and a frame variant
	private void advanceSequence()
	{
		short[] sequence = this.currentSequence;
		// A seqPos of 0 marks a stopped sequence.
		if ( sequence == null || seqPos <= 0 )
		{
			return;
		}
		// Decrementing in the condition means a step with delay d shows for d updates. A delay of
		// 0 is applied and passed within the same update.
		while ( --frameTimer == -1 )
		{
			if ( seqPos == sequence.length )
			{
				if ( ++loopCount >= sequence[0] && sequence[0] > 0 )
				{
					seqPos = 0;
					this.currentSequence = null;
					sequenceId = -1;
					// Flag 2 deactivates the actor and flag 4 calls markInactive when the last
					// loop ends.
					if ( ( sequence[2] & 2 ) > 0 )
					{
						active = false;
					}
					if ( ( sequence[2] & 4 ) > 0 )
					{
						markInactive();
					}
					return;
				}
				seqPos = 6;
				// For formats 2 and 3 the timer stays at -1, so the condition never hits -1 again
				// and the sequence holds its last step.
				if ( sequence[1] != 2 && sequence[1] != 3 )
				{
					frameTimer = 0;
				}
				continue;
			}
			frameTimer = sequence[seqPos++];
			int moveX = 0;
			short moveY = 0;
			if ( sequence[1] != 4 )
			{
				moveX = sequence[seqPos++];
				moveY = sequence[seqPos++];
			}
			if ( ( sequence[1] & 0x10 ) > 0 || sequence[1] == 4 )
			{
				variant = sequence[seqPos++];
				variant &= 0xfff;
			}
			// Horizontal-only frames are stepped as if facing right, and facing 3 mirrors the x
			// step.
			if ( ( frames[variant][0] & 3 ) == 2 && getOrientation() == 3 )
			{
				moveX = -moveX;
			}
			// A low nibble of 0 sets the velocity and 1 adds to it. Any other value leaves it
			// alone.
			switch ( sequence[1] & 0xf )
			{
				case 0:
					dX = moveX;
					dY = moveY;
					break;
				case 1:
					dX += moveX;
					dY += moveY;
					break;
				default:
					break;
			}
		}
	}


	public void setPosition( int x, int y )
	{
		// This clamps the velocity, not the position: dX to plus or minus boundsRight, and dY to
		// 0..boundsBottom. With boundsRight 50, x = -80 gives dX = -50.
		dX = x;
		
        if ( x > boundsRight )
        {
            dX = boundsRight;
        }
        else if ( dX < -boundsRight )
        {
            dX = -boundsRight;
        }

		dY = y;
        if ( y > boundsBottom )
        {
            dY = boundsBottom;
        }
        else if ( dY < 0 )
        {
            dY = 0;
        }

	}


   public int getMinX()
    {
        if ( variant >= frames.length )
        {
            new StringBuffer().append( "ASSERT: spatne zvolena varianta " ).append( variant ).toString();
            return 0;
        }
        // Facing 3 mirrors the extents, so left -8 and right 12 become -12 and 8.
        int fix = activeSlot != -1 ? activeSlot : orientation;
        if ( fix == 3 )
        {
            return -frames[variant][3];
        }
        else
        {
            return frames[variant][1];
        }
    }


    public int getHeight()
    {
        if ( variant >= frames.length )
        {
            new StringBuffer().append( "ASSERT: spatne zvolena varianta " ).append( variant ).toString();
            return 0;
        }
        return frames[variant][2];
    }


    public int getMaxX()
    {
        if ( variant >= frames.length )
        {
            new StringBuffer().append( "ASSERT: spatne zvolena varianta " ).append( variant ).toString();
            return 0;
        }
        int fix = activeSlot != -1 ? activeSlot : orientation;
        if ( fix == 3 )
        {
            return -frames[variant][1];
        }
        else
        {
            return frames[variant][3];
        }
    }


    public int getWidth()
    {
        if ( variant >= frames.length )
        {
            new StringBuffer().append( "ASSERT: spatne zvolena varianta " ).append( variant ).toString();
            return 0;
        }
        return frames[variant][4];

    }


	public static void allocateSprites( int count )
	{
		sprites = new Actor[count];
		spriteRefs = new int[count];
	}


	private void copyState( Actor source )
	{
        spriteId = source.spriteId;
        // Throws for an id outside the sprites table.
        if ( spriteId < 0 || spriteId >= sprites.length )
		{
            throw new IllegalArgumentException( "ERROR: sprite index " + spriteId
                    + " nenalezen" );
		}
		imageVariant = source.imageVariant;

		// frames and sequences are shared with the template by reference.
		frames = source.frames;

		active = source.active;
		alive = source.alive;
		posX = source.posX;
		posY = source.posY;
		dX = source.dX;
		dY = source.dY;
		category = source.category;
		subType = source.subType;
		boundsLeft = source.boundsLeft;
		boundsTop = source.boundsTop;
		boundsRight = source.boundsRight;
		boundsBottom = source.boundsBottom;
		topEdge = source.topEdge;
		lifetime = source.lifetime;
		// Each copy bumps the template's count and keeps the new value as its own number.
		instanceCount = ++sprites[spriteId].instanceCount;
        sequences = source.sequences;
	}


	public static void drawAll( Actor[] ACs, int x, int y )
	{
		for ( int i = ACs.length - 1; i >= 0; i-- )
		{
			ACs[i].drawFrame( x, y );
		}
	}


	public static void updateAll( Actor[] ACs )
	{
        for ( int i = ACs.length - 1; i >= 0; i-- )
		{
            ACs[i].update();
		}
	}



    private void loadSprite( int id ) throws IOException {
        spriteId = id;
        DataInputStream dis = new DataInputStream( new SpriteInputStream( id ) );
        readSpriteData( dis );
    }
    
	public static void requestSprite(int id)
	{
		spriteRequests.addElement( new Integer( id ) );
	}


	public static void releaseSprite(int id)
	{
		// Releases are stored as -id-1 so id 0 stays distinguishable: 0 becomes -1 and 5 becomes
		// -6.
		spriteRequests.addElement( new Integer( -id - 1 ) );
	}

	private void addImageRefs(int modifier)
	{
		for(int i = 0; i < frames.length; i++ )
		{
			addFrameImageRefs(i, modifier);
		}
	}


	private void addFrameImageRefs(int vIdx, int modifier)
	{
		byte[] data = this.frames[vIdx];
		for(int j = 5; j < data.length; )
		{
			// Skips x and y; the tile index is read with its mirror bit cleared.
			j += 2;
            int fIdx = (short)( (short)( data[j++] & 0x7f ) << 8 )
                    | (short)( data[j++] & 0xff );
            int imageIndex = tiles[5 * fIdx + 4] & 0xff;
			imageRefs[imageIndex] += modifier;
		}
	}


	// applies the queued sprite requests and releases, then frees and loads the images they need
	public static void processSpriteRequests()
	{
        int max = imageRefs.length;
		// Requests are applied in queue order. Image refs change only when a sprite's count moves
		// between 0 and 1.
		for ( int i = 0; i < spriteRequests.size(); i++ )
		{
            int index = ( (Integer)spriteRequests.elementAt( i ) ).intValue();
            if ( index < 0 )
            {
                index = -( index + 1 );
                if ( --spriteRefs[index] == 0 )
                {
                    sprites[index].addImageRefs( -1 );
                }

            }
            else
            {
                if ( ++spriteRefs[index] == 1 )
                {
                    sprites[index] = new Actor();
                    try
                    {
                        sprites[index].loadSprite( index );
                    }
                    catch ( IOException ex )
                    {
                    }
                    sprites[index].addImageRefs( 1 );
                }
            }
        }
		// Extra releases can leave a count negative. It is reset to 0 here along with the slot.
		for ( int i = 0; i < spriteRefs.length; i++ )
		{
			if( spriteRefs[i] <=0 )
			{
				sprites[i] = null;
				spriteRefs[i] = 0;
			}
		}

        spriteRequests.removeAllElements( );
        for ( int i = 0; i < max; i++ )
        {
            if ( managedImages[i] && imageRefs[i] == 0
            && images[i] != null )
            {
                images[i] = null;
                // Freeing an image also frees the variant slots that follow it.
                int num = imageCounts[i] & 0x7f;
                imageCounts[i] = 0;
                for ( int j = 0; j < num; j++ )
                {
                    images[i + j] = null;
                }

            }
        }
        // The packed image data is read only once and kept for later calls.
        loadImageData( GMIDlet.instance.getClass() );
        for ( int i = 0; i < max; i++ )
        {
            // Only managed images that are referenced and not yet in memory are loaded. A load
            // error leaves the slot null.
            if ( managedImages[i] && imageRefs[i] > 0
            && images[i] == null )
            {
                try
                {
                    DataInputStream sprite;
                    GMIDlet.loadFrame( sprite = openImageStream( i ),
                    images, imageCounts, i, -1, true );
                    sprite.close();
                }
                catch ( IOException e )
                {
                }
            }
        }

	}

	
	public static int getRefCount(int vIdx)
	{
		return spriteRefs[vIdx];
	}


	private static void loadImageData(Class c)
	{
		if( imageData != null )
		{
			return;
		}
		try
		{
			DataInputStream charData = new DataInputStream( c.getResourceAsStream( "/sx" ) );
			// Resource layout: an int byte count, then that many bytes.
			imageData = new byte[charData.readInt()];
			if( imageData.length > 0 )
			{
				charData.readFully( imageData );
			}
			charData.close();
		}
		catch(Exception e)
		{}
	}


	// the image data starts with a count and a table of entry lengths
	private static DataInputStream openImageStream( int vIdx ) throws IOException
	{ 
		DataInputStream sprite = new DataInputStream( new ByteArrayInputStream( imageData ) );
		// Layout: a short count, then count int lengths, then the entries back to back. After
		// reading vIdx lengths the stream sits at 2 + 4*vIdx, so only the difference is skipped.
		// With count 3 and lengths 100 and 50, entry 2 starts at 2 + 12 + 150 = 164, and 154 bytes
		// are skipped from 10.
		int offset = 2 + sprite.readShort() * 4;
		int target = 2;
		for (int i = 0; i < vIdx; i++)
		{
			target += 4;
			offset += sprite.readInt();
		}
		int toMove = offset - target;
		// skipBytes may skip fewer bytes than asked, hence the loop.
		while( toMove > 0 )
		{
			toMove -= sprite.skipBytes( toMove );
		}
		return sprite;
	}



	public void snapToGrid()
	{
		short i = toColumn( posX, posY );
		short j = toRow( posX, posY );
		// These are the same formulas as gridToX and gridToY, so the actor lands on its cell's
		// anchor point.
		posX = originX + 20 * ( j - i );
		posY = originY + 10 * ( j + i ) + 10;
	}


	public static short toColumn( int x, int y )
	{
        // Cells are 40 by 20 pixels, and column = (2*dy - dx) / 40 with dx and dy taken from the
        // origin. A point at (20, 30) from the origin gives column 1 and row 2, and gridToX and
        // gridToY map that cell back to (20, 40). Division truncates toward zero, so points just
        // left of or above the origin still map to 0.
        return (short)( ( 40 * ( x - originX ) + 80 * ( -y + originY ) ) / -1600 );
    }


	public static short toRow( int x, int y )
	{
        // Row = (2*dy + dx) / 40.
        return (short)( ( 40 * ( 2 * y - 2 * originY ) + 20 * ( 2 * x - 2 * originX ) ) / 1600 );
    }


	public static int gridToX( int column, int seek ) {
		return originX + 20 * ( seek - column );
	}

	
	public static int gridToY( int column, int seek ) {
		return originY + 10 * ( seek + column ) + 10;
	}

	
	public boolean sameCell( Actor ac )
	{
		if ( column == ac.column && row == ac.row )
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	public static void resetDrawList()
	{
		drawCount = 0;
		drawStart = 0;
	}


	public boolean addIfInside( int x, int y, int rx, int ry )
	{
		if ( posX > x - rx && posX < x + rx && posY > y - ry && posY < y + ry )
		{
			addToDrawList( this );
			return true;
		}
		else
		{
			return false;
		}
	}


	public static void addToDrawList( Actor ac )
	{
		// The list holds at most 120 entries; further adds are dropped silently.
		if ( drawCount < 120 )
		{
			drawList[drawCount++] = ac;
		}
	}


	public static void sortDrawList( int startIndex )
	{
		// Entries before startIndex are neither sorted nor searched by addToDrawListOnce,
		// isOccupied and getOccupant. They are still drawn and updated.
		drawStart = startIndex;
		quickSort( drawList, startIndex, drawCount - 1 );
	}


	public static void drawDrawList( int x, int y )
	{
		for ( int i = 0; i < drawCount; i++ )
		{
			drawList[i].drawFrame( x, y );
		}
	}


	public static void updateDrawList()
	{
		for ( int i = 0; i < drawCount; i++ )
		{
			drawList[i].update();
		}
	}


	public static void addToDrawListOnce(Actor ac)
	{
		for ( int i = drawStart; i < drawCount; i++ )
        {
			if ( drawList[i].sameCell( ac ) )
			{
				return;
			}
        }
		addToDrawList( ac );
	}


	public static boolean isOccupied( short col, short seek, int collision )
	{
		for ( int i = drawStart; i < drawCount; i++ )
        {
			if ( ( drawList[i].collisionMask & collision ) != 0
			&& col == drawList[i].column && seek == drawList[i].row )
			{
				return true;
			}
        }
		return false;
	}


	public static Actor getOccupant( short col, short seek, int collision )
	{
		for ( int i = drawStart; i < drawCount; i++ )
        {
			if ( ( drawList[i].collisionMask & collision ) != 0
			&& col == drawList[i].column && seek == drawList[i].row )
			{
				return drawList[i];
			}
        }
		return null;
	}


	public static void quickSort( Actor[] ACs, int l, int r )
	{
		int j;
		if ( r > l )
		{
			j = partition( ACs, l, r );
			quickSort( ACs, l, j - 1 );
			quickSort( ACs, j + 1, r );
		}
	}


	public static boolean isInFront( Actor ac1, Actor ac2 )
	{
		// Ties count as in front, which also stops the left scan at the pivot itself.
		if ( ac1.posY >= ac2.posY )
		{
			return true;
		}
		return false;
	}


	public static int partition( Actor[] ACs, int l, int r )
	{
		Actor pivot;
		// Sorts by ascending posY, so actors lower on screen are drawn later and cover those
		// above.
		pivot = ACs[r];
		int i = l - 1;
		int j = r;

		for ( ;; )
		{
			while ( isInFront( pivot, ACs[++i] ) )
			{
				if ( i == r )
				{
					break;
				}
			}
			while ( !isInFront( pivot, ACs[--j] ) )
			{
				if ( j == l )
				{
					break;
				}
			}
			if ( i >= j )
			{
				break;
			}
			swap( ACs, i, j );
		}
		swap( ACs, i, r );
		return i;
	}


	public static void swap( Actor[] ACs, int index1, int index2 )
	{
		Actor temp;
		temp = ACs[index1];
		ACs[index1] = ACs[index2];
		ACs[index2] = temp;
	}


// maps a movement vector to one of four directions, -1 when there is no movement
private static int directionOf(int tdx, int tdy)
{
    if(tdx == 0 && tdy == 0) return -1;
    int adx = Math.abs(tdx), ady = Math.abs(tdy);

    // A component under half of the other is dropped: (10, -3) gives 0, (10, -8) gives 1, (0, 5)
    // gives 3 and (-4, 0) gives 2.
    if(adx<(ady>>1))
        tdx=0;
    if(ady<(adx>>1))
        tdy=0;

    if(tdx>0)
         return tdy<0? 1:0;
    else
         return tdy>0? 3:2;
}


public void walk(int tdx, int tdy, int seq)
    {
        int androidSeq,androidO;
        // Directions 0 and 1 play seq and seq + 1 facing 3. Directions 3 and 2 reuse seq and seq +
        // 1 facing 1. Idle plays seq + 1 facing 3.
        int tOrientation = directionOf(tdx, tdy);
        if(tOrientation==-1)
            {
            	androidSeq = seq + 1;
            	androidO = 3;
            }
    else
        if(tOrientation<2)
        {           		
        	androidSeq = seq + tOrientation;
        	androidO = 3;	
        }
    else 
    {
       	androidSeq = seq + 3 - tOrientation;
        androidO = 1;
    }
    // Restarting only on a change keeps repeated calls from resetting the animation. update
    // applies the first step at once.
    if(activeSlot != androidO || sequenceId != androidSeq)
    {
           activeSlot = androidO;
            setSequence(androidSeq);
            update();
    }
    }

	public Actor(Game state)
	{
		// -1 lets getOrientation pick the facing from movement.
		activeSlot = -1;
		linkIndex = -1;
		this.game = state;
	}


	private void initView()
	{
		for ( int i = 0; i < counters.length; i++ )
		{
			counters[i][0] = 0;
			counters[i][1] = 0;
			counters[i][2] = 0;
		}
		delayTicks = 10;
		lifetime = 0;
		// Fields are reused here: age holds the area's seqPos and spriteId its frameTimer. Later,
		// sequenceId holds the panel height and instanceCount the visible line count. The bounds
		// keep a margin inside the area.
		age = area.seqPos;
        topEdge = 0;
        spriteId = area.frameTimer;
		boundsLeft = lifetime + marginX;
		boundsTop = topEdge + marginY;
		boundsRight = age - marginX;
		boundsBottom = spriteId - marginY;

		posX = dX = player.posX;
		posY = dY = player.posY;

		if ( dY - marginY < topEdge )
		{
			posY = dY = topEdge + marginY;
		}
		// The bottom clamp runs last, so it wins when the area is shorter than twice marginY.
		if ( dY + marginY > spriteId - 1 )
		{
			posY = dY = spriteId - 1 - marginY;
		}

		sequenceId = Main.screenHeight - 6 - 4 - 12;
		instanceCount = ( sequenceId - textHeight( 2 ) - 4 ) / Unit.lineHeight();
		initPanels();
		initEntries();
		initCursor();
	}


	public void finish( boolean triggered )
	{
		succeeded = triggered;
		player.active = false;
		// Script 8 follows a trigger and script 7 follows a miss.
		loadScript( Game.openStream( 3, triggered ? 8 : 7 ) );
		if ( gameMode == 2 )
		{
			if ( triggered )
			{
				scheduleState( 2 );
			}
			else
			{
				if ( !released )
				{
					waitedForRelease = true;
				}
				scheduleState( 3 );
			}
		}
		setDelay( 25 );
		savedExitCode = exitCode;
	}


	private void applyCommands()
	{
		// Commands run only when there are some, the finish succeeded and Game.enabled is set.
		// Otherwise useReverseTransform is set.
		if ( activeObject.commands.length > 0
		&& succeeded && Game.enabled )
		{
			for ( int i = 0; i < activeObject.commands.length; i++ )
			{
				Actor target = activeObject;
				target.executeCommand( target.commands[i], false );
			}
            finishCommands( activeObject.commands, 32 );
		}
		else
		{
			enableReverse();
		}
	}


	private void enableReverse()
	{
		useReverseTransform = true;
	}


	public void deactivate()
	{
		seqPos = 0;
		active = false;
	}


	public void activate()
	{
		seqPos = 0;
		active = true;
	}


	public void addFlag( int effect )
	{
		// Only while inactive and either dead or holding messages is seqPos used as a flag set.
		if ( !active && ( !alive || messages != null ) )
		{
			seqPos |= flagBit( effect );
		}
	}


	public void removeFlag( int effect )
	{
		if ( !active && ( !alive || messages != null ) )
		{
			int test = flagBit( effect );
			seqPos &= ~test;
		}
	}


	public void interact()
	{
		if ( active )
		{
			return;
		}
		if ( gameMode == 2 )
		{
			refreshState();
		}

		// Exit codes 32 and 33 suppress the messages.
		if ( messages != null && exitCode != 32 && exitCode != 33 )
		{
			drawMessages( graphics, messages );
		}
		finishInteraction();
	}

}
