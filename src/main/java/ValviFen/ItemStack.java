package ValviFen;

/**
 * Represents a stack of items of one type in a player's inventory
 */
public final class ItemStack
{

	/**
	 * Stores if an ItemStack of the given slot is a valid inventory slot index
	 */
	private static final boolean[] validSlots={true,true,true,true,
		true,true,true,true,false,false,false,true,true,false,false,
		false,false,false,false,false,true,false,true,true,true};

	//Internal data
	private int typeId;
	private int kind;
	private int slot;
	private int rank;
	private int power;
	private int cost;
	private int stackSize;
	private int bonus;
	private int minLevel;
	private int maxLevel;
	private int[] dataA;
	private int[] dataB;
	private int[] config;
	private int quantity;
	private int pending;
	private int pendingOut;
	private boolean selected;

	//**************************************************************************
	// Constructor
	//**************************************************************************

	/**
	 * @param itemTable first data table shared by the copies
	 * @param artTable second data table shared by the copies
	 * @param itemMetadata key/value pairs describing the item
	 */
	public ItemStack(int[] itemTable,int[] artTable, int[] itemMetadata)
	{
		// Tables and metadata are shared by reference with every copy made by copyWith.
		dataA=itemTable;
		dataB=artTable;
		config=itemMetadata;
		//metadata offsets
		typeId=config[1];
		// config alternates keys and values, so the fields read odd indices; it needs at least 18
		// entries.
		kind=config[3];
		slot=config[5];
		rank=config[7];
		bonus=config[13];
		minLevel=config[15];
		maxLevel=config[17];
		power=config[9];
		cost=config[11];
		// The initial stack size is the midpoint of the level range, rounded toward zero. For
		// example, levels 3 and 8 give 5.
		stackSize=minLevel+(maxLevel-minLevel)/2;

		//Initial values
		selected=false;

		}

	//**************************************************************************
	// Slot and type access
	//**************************************************************************

	/**
	* Determines if this stack is of a valid kind for an inventory
	* @return true if it is a valid index otherwise false
	*/
	public final boolean isValidSlot()
	{
		// slot must be below the length of validSlots, or this throws.
		return validSlots[slot];
		}

	/**
	* Obtains type id of this ItemStack
	* @return the id number
	*/
	public final int getTypeId()
	{
		return typeId;
		}

	/**
	* Obtains the kind of this ItemStack
	* @return the type value
	*/
	public final int getKind()
	{
		return kind;
		}

	/**
	 * Obtains the slot value of this item
	 * @return the stored value
	 */
	public final int getSlot()
	{
		return rank;
		}

	/**
	 * Obtains the function code, 0 to 24
	 * @return the rank
	 */
	public final int getFunction()
	{
		return slot;
		}

	/**
	 * Obtains the power expression the item has
	 * @return an integral value
	 */
	public final int getPower()
	{
		return stackSize;
		}

	public final int getTotalSize()
	{
		return stackSize*this.quantity;
		}
	public final int getMaxLevel()
	{
		return maxLevel;
		}
	public final int getMinLevel()
	{
		return minLevel;
		}
	/**
	 * Obtains Cost metadata
	 * @return an integral value
	 */
	public final int getCost()
	{
		return cost;
		}
	/**
	 * Obtains Weight metadata
	 * @return an integral value
	 */
	public final int getWeight()
	{
		return power;
		}
	/**
	 * Obtains Bonus metadata
	 * @return an integral value
	 */
	public final int getBonus()
	{
		return bonus;
		}

	/**
	 * Obtains the available stock
	 * @return an integral number
	 */
	public final int getQuantity()
	{
		return quantity;
		}

	/**
	 * Obtains the amount of items pending to be placed
	 * @return an integral number
	 */
	public final int getPending()
	{
		return pending;
		}

	/**
	 * Obtains the amount of items pending to be taken
	 * @return an integral number
	 */
	public final int getPendingOut()
	{
		return pendingOut;
		}

	/**
	* @return the first data table
	*/
	public final int[] getDataA()
	{
		return dataA;
		}

	/**
	* @return the second data table
	*/
	public final int[] getDataB()
	{
		return dataB;
		}


	//**************************************************************************
	// Power
	//**************************************************************************

	/**
	 * Sets the power of this stack
	 * @param maxLevelPower new power value
	 */
	public final void setStackSize(int maxLevelPower)
	{
		this.stackSize=maxLevelPower;
		}

	/**
	 * Sets the stock it has of items
	 * @param quantity
	 */
	public final void setQuantity(int quantity)
	{
		this.quantity=quantity;
	}

	/**
	 * Adds the given amount of items to the stock
	 * @param i quantity to add to the stock
	 */
	public final void addQuantity(int i)
	{
		this.quantity+=i;
	}

	//**************************************************************************
	// Pending
	//**************************************************************************

	/**
	 * Sets the pending amount of items to be placed
	 * @param pending new value
	 */
	public final void setPending(int pending)
	{
		this.pending=pending;
		}

	/**
	 * Adds the given amount to the pending items to be placed
	 * @param i amount to add
	 */
	private void movePending(int i)
	{
		this.pending+=i;
	}

	/**
	 * Sets the pending amount of items to be taken
	 * @param pending new value
	 */
	public final void setPendingOut(int pending)
	{
		this.pendingOut=pending;
		}

	/**
	 * Adds the given amount to the pending items to be taken
	 * @param i amount to add
	 */
	private void movePendingOut(int i)
	{
		this.pendingOut+=i;
	}


	//**************************************************************************
	// Metadata access
	//**************************************************************************

	/**
	 * Searchs for an item value in the item metadata that describes this object
	 * @param code code to query for
	 * @return code value or -979797979 if not found
	 */
	public final int lookup(int code)
	{
		// Keys sit at even indices and each value follows its key; the first match wins. A stored
		// -979797979 cannot be told apart from not found.
		for (int i=0;i<config.length;i+=2)
		{
			if (config[i]==code)
			{
				return config[i+1];
				}
			}
		return -979797979;
		}

	/**
	 * Moves an item towards the pending zones of other stack
	 * @param takeIt true if is taking from an items array, otherwise the function takes the item from this object
	 * @return the total amount of power transfered, sign indicates source
	 */
	public final int takePending(boolean takeIt)
	{
		// Taking moves one item from pending into stock and needs credits of at least stackSize,
		// which are only checked here. Giving moves one item from stock into pending. Returns
		// -stackSize when taking, +stackSize when giving, and 0 when neither applies.
		int res;
		//taking the item from other array
		if ((takeIt) && (this.pending>0) && (GameState.getMoney()>=this.stackSize))
		{
			this.movePending(-1);
			this.addQuantity(1);
			res=-this.stackSize;
			}
		else if ((!takeIt) && (this.quantity>0))
		{
			this.addQuantity(-1);
			this.movePending(1);
			res=this.stackSize;
			}
		else
		{
			return 0;
			}

		return res;
	}
	/**
	 * Moves an item towards the pending zones of other stack
	 * @param takeIt true if is taking from an items array, otherwise the function takes the item from this object
	 * @return the total amount of power transfered, sign indicates source
	 */
	public final int takePendingOut(boolean takeIt)
	{
		// Same as takePending but on pendingOut, with no credit check.
		int res;
		//taking the item from other array
		if ((takeIt) && (this.pendingOut>0))
		{
			this.movePendingOut(-1);
			this.addQuantity(1);
			res=-this.stackSize;
			}
		else if ((!takeIt) && (this.quantity>0))
		{
			this.addQuantity(-1);
			this.movePendingOut(1);
			res=this.stackSize;
			}
		else
		{
			return 0;
			}

		return res;
	}

	//**************************************************************************
	// Static array tools
	//**************************************************************************

	/**
	 * Searchs in an array of ItemStack objects for an item of a given type
	 * with at least the given quantity
	 */
	public static boolean containsAtLeast(int type,int quantity,ItemStack[] inventory)
	{
		// A null inventory gives false; each element must be non-null.
		if (inventory==null) return false;
		for (int i=0;i<inventory.length;i++)
		{
			if ((inventory[i].typeId==type) && (inventory[i].quantity>=quantity))
			{
				return true;
				}
			}
		return false;
	}

		 /**
	 * Obtains a new set of ItemStack items from an array
	 * @param original source array
	 * @param domestic true if you want only stock material, false if you want pending material to be moved
	 * @return a new array with the same items copied but quantities matching, or null if empty
	 */
	public static ItemStack[] collectPending(ItemStack[] original,boolean domestic)
	{
		if (original==null) return null;
		ItemStack[] result=new ItemStack[original.length];
		ItemStack[] orig=new ItemStack[original.length];//we don't want to change the original array
		System.arraycopy(original,0, orig, 0, original.length);
		// domestic copies each stock with its quantity; otherwise the pending count becomes the
		// copy's quantity. Items with nothing to move are dropped. A result with no items is null
		// rather than an empty array.
		int q=0;
		for (int i=0;i<orig.length;i++)
		{
			if ((domestic) && (orig[i].quantity>0))
			{
				result[q]=orig[i].copyWithQuantity(orig[i].quantity);
				q++;
				}
			else if ((!domestic) && (orig[i].pending>0))
			{
				result[q]=orig[i].copyWithQuantity(orig[i].pending);
				q++;
				}
			}
		ItemStack[] result2=new ItemStack[q];
		System.arraycopy(result, 0, result2, 0, q);
		if (result2.length==0) return null;
		else return result2;
	}

	/**
	 * Obtains a new array with the contents of two others elements preserving their values and
	 * merging the places
	 * @param arrayA source one
	 * @param arrayB source two
	 * @return new array with the contents of the two arrays
	 */
	public static ItemStack[] mergeStacks(ItemStack[] arrayA,ItemStack[] arrayB)
	{
		// Null counts as empty, and both empty gives null. A items keep their quantity. B items
		// get quantity 0 and carry B's quantity as pending.
		int size1=(arrayA==null?0:arrayA.length);
		int size2=(arrayB==null?0:arrayB.length);
		ItemStack[] result=new ItemStack[size1+size2];
		if ((size1>0) && (size2==0))
		{
			for (int i=0;i<arrayA.length;i++)
			{
				result[i]=arrayA[i].copyWithQuantity(arrayA[i].quantity);
				}
			return result;
			}
		else if ((size2>0) && (size1==0))
		{
			for (int i=0;i<arrayB.length;i++)
			{
				result[i]=arrayB[i].copyWithQuantity(0);
				result[i].pending=arrayB[i].quantity;
				}
			return result;
			}
		else if ((size1==0) && (size2==0))
		{
			return null;
			}

		//Main operation
		for (int i=0;i<arrayA.length;i++)
		{
			result[i]=arrayA[i].copyWithQuantity(arrayA[i].quantity);
			}
		int q=size1;
		for (int i=0;i<arrayB.length;i++)
		{
			// Entries before the first empty slot are A items and earlier B items, so a repeated
			// type merges instead of taking a new slot.
			for (int j=0;j<result.length;j++)
			{
				if (result[j]==null)
				{
					result[j]=arrayB[i].copyWithQuantity(0);
					result[j].pending=arrayB[i].quantity;
					q++;
					break;
					}
				else if (arrayB[i].sameType(result[j]))
				{
					// A merged entry is a copy of the B item that carries A's quantity.
					result[j]=arrayB[i].copyWithQuantity(result[j].quantity);
					//amount to give
					result[j].pending=arrayB[i].quantity;
					break;
					}
				}
			}
		// q counts the filled slots, so trimming drops the slots left empty by merges.
		ItemStack[] result2=new ItemStack[q];
		System.arraycopy(result, 0, result2, 0, q);

		//Bubble sort by type id
		boolean ok=false;
		// Sorts ascending by typeId. Only strictly greater pairs swap, so equal ids keep their
		// order.
		while (!ok)
		{
			ok=true;
			for (int i=1;i<result2.length;i++)
			{
				if (result2[i-1].typeId>result2[i].typeId)
				{
					ItemStack swap=result2[i-1];
					result2[i-1]=result2[i];
					result2[i]=swap;
					ok=false;
					}
				}
			}

		return result2;
	}

	/**
	 * Merges two arrays into one preserving all the elements uniquely
	 * @param arrayA source 1
	 * @param arrayB source 2
	 * @return an array with the contents of the two arrays, on array A it will be the amount of items
	 */
	public static ItemStack[] mergeInto(ItemStack[] arrayA,ItemStack[] arrayB)
	{
		// Unlike mergeStacks, this changes arrayA's items in place and returns an input array
		// itself when one side is null or every B type already exists in A.
		if (arrayA==null) return arrayB;
		else if (arrayB==null) return arrayA;

		//Merge non existent items into the stack
		ItemStack[] nonExistent=new ItemStack[arrayB.length];
		for (int j=0;j<arrayB.length;j++)
		{
			nonExistent[j]=arrayB[j];
			}
		int nom=nonExistent.length;
		// Each B item whose type appears in A adds its quantity to the first such A item and
		// leaves the list. nom counts the B items still left.
		for (int i=0;i<arrayA.length;i++)
		{
			for (int j=0;j<nonExistent.length;j++)
			{
				if ((nonExistent[j]!=null) && (arrayA[i].typeId==nonExistent[j].typeId))
				{
					arrayA[i].addQuantity(nonExistent[j].quantity);
					nom--;
					nonExistent[j]=null;
					}
				}
			}
		if (nom<=0)
		{
			return arrayA;
			}
		else
		{
			ItemStack[] sol=new ItemStack[nom];
			int uu=0;
			for (int j=0;j<nonExistent.length;j++)
			{
				if (nonExistent[j]!=null)
				{
					sol[uu]=nonExistent[j];
					uu++;
					}
				}
			// Remaining B items follow A in their original order, as the same objects rather than
			// copies.
			ItemStack[] arrayAux2=new ItemStack[arrayA.length+sol.length];
			for (int i=0;i<arrayA.length;i++)
			{
				arrayAux2[i]=arrayA[i];
				}
			for (int i=0;i<sol.length;i++)
			{
				arrayAux2[i+arrayA.length]=sol[i];
				}
			return arrayAux2;
			}
	}
	//**************************************************************************
	// Misceleaneous methods
	//**************************************************************************

	/**
	* Determines if an object of this class represents a valid item
	* @return <code>true</code> the item is valid, otherwise is not
	*/
	public final boolean isValidType()
	{
		if ((this.kind==0) || (this.kind==1) || (this.kind==2))
			return true;
		else
			return false;
	}

	/**
	 * Creates a copy of this item stack with a new stock value
	 * @param quantity amount of stuff
	 * @return a new ItemStack object ready to be used
	 */
	public final ItemStack copyWithQuantity(int quantity)
	{
		return this.copyWith(quantity,this.stackSize);
		}

	/**
	 * Creates a copy of this item stack with new stock values
	 * @param quantity amount of stuff
	 * @param maxLevelPower power of single item
	 * @return a new ItemStack object ready to be used
	 */
	public final ItemStack copyWith(int quantity,int maxLevelPower)
	{
		// The constructor recomputes the level-based defaults, which are then overwritten. pending
		// and pendingOut start at 0.
		ItemStack n=new ItemStack(this.dataA,this.dataB,this.config);
		n.stackSize=this.stackSize;
		n.selected=this.selected;
		n.stackSize=maxLevelPower;
		n.quantity=quantity;
		return n;
	}

	/**
	 * Creates a copy of the current stack but only with 1 item on it
	 * @see ItemStack#copyWith(int, int)
	 *
	 * @return a new ItemStack object ready to be used
	 */
	public final ItemStack copyOne()
	{
		return this.copyWith(1,this.stackSize);
		}

	/**
	 * Determines if two stacks are of same type
	 * @param arrayB second stack to compare with
	 * @return <code>true</code> if they are the same, otherwise no
	 */
	public final boolean sameType(ItemStack arrayB)
	{
		if ((arrayB==null) || (this.typeId!=arrayB.typeId))
		{
			return false;
			}
		else
		{
			return true;
			}
		}

	/**
	 * Obtains the string representation of this ItemStack
	 * @return a String object
	 */
	public final String toString()
	{
		return AssetCatalog.lookupName(typeId);
		}

	/**
	* Check if this ItemStack object is selected
	* @return <code>true</code> if it is selected, otherwise <code>false</code>
	*/
	public final boolean isSelected()
	{
		return selected;
		}

	/**
	* Selects or deselects this ItemStack mark
	* @param selected <code>true</code> if you want it to be selected,
	* otherwise you can clear it
	*/
	public final void setSelected(boolean selected)
	{
		this.selected=selected;
		}
}
