package net.zenvalin.android.client.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileListLauncher;
import net.zenvalin.android.client.common.FileListSorter;
import net.zenvalin.android.client.common.FileOperation;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.response.NamedTarget;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileInfo;
import net.zenvalin.store.SortOrder;
import net.zenvalin.store.Subtask;

/**
 * Base class for the file search result and file find result.
 */

public abstract class SFLBaseFileSearchResultActivity extends SFLBaseExplorerActivity
{

	//**************************************************
	//* member variables
	//**************************************************
	
	//sorter variables 
	FileListSorter		sorter				= FileListSorter.getInstance();
	
	//canceled?
	boolean				canceled	= false;
	
	//loading?
	boolean				loading 	= false;
	
	//searching?
	private boolean			searchOn	= false;
	
	//fetching?
	boolean				fetchOn		= false;
	
	//Result adapter for the thumbnail
	private SearchResultListAdapter	resultAdapter		= null;
	
	//Refresh handler for the thumbnail update 
	private Handler				handler		= new Handler();
	
	//List of results
	private List	        results				= null;

	//Last keyword of search
	private String              lastKeyword     = "";
	
	//The control of search keyword
	private EditText		keywordInput		= null;
	
	//Search start after search ends?
	private boolean			pendingSearch		= false;
	
	//fetch start after search ends?
	private boolean			pendingFetch		= false;

	// Get the resultlist from the server
	FileListLauncher		fileListLauncher		= null;
	
	//saved position for grid, list change
	int                      savedScrollPos     = 0;
	
	private float density=0f;
	//**************************************************
	//* e n d  member variables
	//**************************************************


	//**************************************************
	//* abstract methods
	//**************************************************

	/**
	 * Gets the search root.
	 */
	protected abstract String   getSearchRoot();

	/**
	 * Gets the search path.
	 */
	protected abstract String   getSearchPath();
	
	/**
	 * Gets the search pattern.
	 */
	protected abstract String   getSearchPattern();
	
	/**
	 * Get the search keyword text.
	 */
	protected abstract String	getKeywordText();
	
	/**
	 * Check if searching.
	 */
	protected abstract boolean	isSearchBusy();
	
	/**
	 * Is there an operation pending?
	 */
	protected abstract boolean  hasPendingWork();

	/**
	 * Should the names be compared exactly, without lower-casing?
	 */
	protected abstract boolean  isCaseInsensitive();

	/**
	 * Get the thumbnail data for the given credentials.
	 *
	 * @param sUsername - the username for the login [nullable]
	 * @param sPassword - the password for the user
	 * @return the thumbnail data
	 */
	protected abstract byte[]   fetchThumbnailData(String sUsername, String sPassword);

	/**
	 * Check the given entry.
	 *
	 * @param oEntry - the entry to check
	 * @return the result of the check
	 */
	protected abstract boolean  checkEntry(FileEntryResponse oEntry);

	/**
	 * Performs operations after an entry has been cached.
	 *
	 * @param nEntryId - the id of the cached entry
	 */
	protected abstract void     onEntryCached(int nEntryId);

	//**************************************************
	//* e n d  abstract methods
	//**************************************************


	//**************************************************
	//* methods overriding
	//**************************************************

	/**
	 * Replace the given results with the current search results.
	 * An empty list receives all the search results, otherwise the search
	 * results whose names are not in the given list.
	 * 
	 * @param oResults - the list of results [nullable]
	 * @return the filtered list
	 */
	private List filterHidden(List oResults)
	{
		//declare and initialize local variables
		List					oFiltered		= null;
		// Mutates and returns the caller's list. Empty input is filled with every non-null target
		// from sorter.getResults(). Non-empty input acts as an exclusion set: its names are
		// collected, the list is cleared, then it is refilled with sorter results whose names were
		// not in it. Example: input [a.txt] with results [a.txt, b.txt] gives [b.txt]. Duplicate
		// names in the input collapse to one key.
		List<NamedTarget>		oNamedTargets	= null;
		NamedTarget				oNamedTarget	= null;
		FileEntryResponse		oChoice			= null;
		Map						oMapTemp		= null;
		Subtask             oDupTask        = null;
		int                     nIdx            = 0;
		int                     nCount          = 0;
		String                  sName           = null;
		// Set to the negation of isCaseInsensitive(). When that returns false, names on both sides
		// are lower-cased, so "A.TXT" excludes "a.txt". When it returns true, names must match
		// exactly.
		boolean						 bCase				 = false;  // compare in lower case
		
		if (null == oResults)
		{
			oResults = null;
		}
		else if (oResults.isEmpty())
		{
			//get the list of search results
			oNamedTargets = sorter.getResults();
			
			//iterate through the list of search results
			for (nIdx = 0, nCount = oNamedTargets.size(); nIdx < nCount; nIdx++)
			{
				//get the current item
				oNamedTarget = oNamedTargets.get(nIdx);
				
				//is the item null?
				if (null == oNamedTarget)
				{
					//skip this item
				}
				else
				{
					//get the target of the current item
					oChoice = oNamedTarget.getTarget();
					
					//is the file null?
					if (null == oChoice)
					{
						//skip this item
					}
					else
					{
						//add this item to the results
						oResults.add(oChoice);
					}
				}
			} // end loop through array

			//the list of filtered results
			oFiltered = oResults;
		}
		else
		{
			//create a new map
			oMapTemp = new HashMap();
			
			// should the names be compared in lower case?
			bCase = !isCaseInsensitive();
			
			//iterate through each item in the list
			for (nIdx = 0, nCount = oResults.size(); nIdx < nCount; nIdx++)
			{
				//get the current item
				oDupTask = (Subtask) oResults.get(nIdx);
				
				//is the task null
				if (null == oDupTask)
				{
					//skip this item
				}
				else
				{
					// compare in lower case?
					if (bCase)
					{
						//get the name of the existing results
						sName = oDupTask.getName().toLowerCase();
						
						//add this item to the map
						oMapTemp.put(sName, oDupTask);
					}
					else
					{
						//add this item to the map
						oMapTemp.put(oDupTask.getName(), oDupTask);
					}
				}
			}
		
			//clear the existing list of results
			oResults.clear();

			//get the list of search results
			oNamedTargets = sorter.getResults();
				
			//iterate through each item in the list
			for (NamedTarget tmpNTarget : oNamedTargets)
			{
				//is the named target null?
				if (null == tmpNTarget)
				{
					//skip this item
				}
				else
				{
	        //get the file task
	        oDupTask = tmpNTarget.getTarget();
	        
	        //is the task null?
	        if (null == oDupTask)
	        {
	        	//skip this item
	        }
	        else
	        {
	        	// compare in lower case?
	        	if (bCase)
	        	{
		        	//does the item exist in the map already?
			        if (!oMapTemp.containsKey(oDupTask.getName().toLowerCase()))
			        {
			        	//add to the results
			        	oResults.add(oDupTask);
			        }
	        	}
	        	else
	        	{
		        	//does the item exist in the map already?
			        if (!oMapTemp.containsKey(oDupTask.getName()))
			        {
			        	//add to the results
			        	oResults.add(oDupTask);
			        }
	        	}
	        }
				}
			}
			
			//the list of filtered results
			oFiltered = oResults;
		}

		//return the list of results
		return oFiltered;
	}  // end method filterHidden


	/**
	 * Performs operations required before directory browsing begins.
	 */
	@Override
	protected void onDirectoryReady()
	{
		//reset the is loading flag
		loading = false;
																
		// set the awaiting response dialog
		super.showCancelableRequest(new SearchCancelListener(this));
	}  // end method onDirectoryReady


	/**
	 * Updates the paste menu and disables the paste buttons.
	 */
	@Override
	protected void updatePasteMenu()
	{
		//call super
		super.updatePasteMenu();
		
		//disable the paste menu
		setPasteEnabled(false);
	}


	/**
	 * Are we in this state?
	 *
	 * @return the flag representing this state
	 */
	protected boolean isFetching()
	{
		return fetchOn;
	}  // end method isFetching


	/**
	 * Mark the thread as fetching.
	 */
	protected void markFetching()
	{
		// Cleared, together with canceled, by resetFetchState.
		fetchOn = Boolean.TRUE;
	}  // end method markFetching


	/**
	 * Adds a cache entry for the selection.
	 * 
	 * @param sPath - the selected path [nullable] 
	 * @param nChoice - the type of the entry
	 * @param sUid - the uid of the entry [nullable]
	 * 
	 * @return the result code
	 */
	@Override
	protected ResultCode addFileRecord(String sPath, short nChoice, String sUid)
	{
		ResultCode				nResult	= null;
		FileInfo	oCache		= null;
		int                 nUrlId  = 0;
		
		// A null or empty path returns MRET_ERR_INVALID_PARM without touching storage or calling
		// onEntryCached.
		if (null == sPath || sPath.isEmpty())
		{
			nResult = ResultCode.MRET_ERR_INVALID_PARM;
		}
		else
		{
			// An entry already stored for this connection, search root, keyword and path keeps its
			// id. A result of 0 or less means there is none, and a new id is taken.
			nUrlId  = StorageLocations.getInstance().lookupId(getApp().getAccountId(), getSearchRoot(),
																getKeywordText(), sPath);
			if (nUrlId <= 0)
			{
			  nUrlId = StorageLocations.getInstance().nextId();
			}
			
			//create the file info
			// Same record fields as a bookmark added from a folder list.
			oCache = StorageLocations.getInstance().newRecord();
			oCache.setFileId(nUrlId);
			oCache.setComment(TextUtil.formatCalendar(new GregorianCalendar()));
			// A null uid is stored as an empty string.
			oCache.setNote(TextUtil.nonNullOrDefault(sUid, "", false));
			oCache.setUrl(TextUtil.nonNullOrDefault(getSearchPath(), "", false));
			oCache.setHash(getApp().getAccountId());
			oCache.setName(sPath);
			oCache.setFlagsHigh(nChoice);
			oCache.setFlagsLow((short) 0);
			oCache.setPath(TextUtil.nonNullOrDefault(getKeywordText(), "", false));
			oCache.setMime(TextUtil.nonNullOrDefault(getSearchRoot(), "", false));
			oCache.setMd5(TextUtil.nonNullOrDefault(getSearchPattern(), "", false));
			
			//store the file info
			nResult = StorageLocations.getInstance().save(oCache);

			//was the file cache successful?
			if (ResultCode.MRET_SUCCESS == nResult)
			{
			  // Subclasses are notified only when the store reports MRET_SUCCESS.
			  onEntryCached(nUrlId);
			}
		}

		//return the result
		return nResult;
	}  // end method addFileRecord


	@Override
	public void onStepResult(int slot, int stepid, DownloadManager mgr)
	{
		super.onStepResult(slot,stepid,mgr);
	}


	/**
	 * Display a file icon.
	 *
	 * @param nResId - the icon resource
	 * @param oImageView - the image view [nullable]
	 */
	@Override
	protected void setFileIcon(int nResId, ImageView oImageView)
	{
		ViewGroup.LayoutParams	oLayout	= null;
		float          fDensity                = 1.0f;

		if (null != oImageView)
		{
			//get the image layout parameters
			oLayout  = oImageView.getLayoutParams();
			
			if (ViewMode.MODE_GRID == getSelectedViewMode())
			{
				if (0.0f != density)
				{
  				fDensity = density;
				}
				
				// Density 0 means it could not be read in onCreate, and 1.0 is used instead. Grid
				// icons are 50 units square, e.g. 100 px at density 2.0; list icons are 40, e.g.
				// 80 px.
				oLayout.width				= oLayout.height = (int) (50.0f * fDensity);
					
  			oImageView.setLayoutParams(oLayout);
  			oImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			else 
			{
				if (0.0f != density)
				{
  				fDensity = density;
				}

				oLayout.width				= oLayout.height = (int) (40.0f * fDensity);
					
  			oImageView.setLayoutParams(oLayout);
  			// CENTER does not scale the icon resource, unlike FIT_CENTER in grid mode.
  			oImageView.setScaleType(ImageView.ScaleType.CENTER);
			}

			// set the image resource
			oImageView.setImageResource(nResId);
		}
	}  // end method setFileIcon
	
	
	/**
	 * Display a thumbnail
	 *
	 * @param oBitmap - the bitmap to be shown
	 * @param oImageView - the image view [nullable]
	 */
	@Override
	protected void setThumbnail(Bitmap oBitmap, ImageView oImageView)
	{
		ViewGroup.LayoutParams	oLayout	= null;
		float          fDensity                = 1.0f;

		// guard against null values
		if (null != oBitmap && null != oImageView)
		{
			//get the image layout parameters
			oLayout  = oImageView.getLayoutParams();

			if (ViewMode.MODE_GRID == getSelectedViewMode())
			{
				if (0.0f != density)
				{
  				fDensity = density;
				}
				
				// Grid thumbnails are 72 units and list thumbnails 50. The cast truncates: at
				// density 1.5 they are 108 and 75 px, and at 1.33 a grid thumbnail is 95 px (from
				// 95.76).
				oLayout.width				= oLayout.height						= (int) (72.0f * fDensity);
			}
			else
			{
				if (0.0f != density)
				{
  				fDensity = density;
				}
				
				oLayout.width				= oLayout.height						= (int) (50.0f * fDensity);
			}

			oImageView.setLayoutParams(oLayout);
			oImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			oImageView.setImageBitmap(oBitmap);
		}
	}  // end method setThumbnail


	/**
	 * Apply a keyword entered for the search.
	 *
	 * @param sLocation - the original keyword
	 * @param sLogPortPath - the keyword; an empty keyword clears the results
	 * @param bOpenParentPath
	 */
	@Override
	protected void onKeywordSubmitted(String sLocation, String sLogPortPath, boolean bOpenParentPath)
	{
		// sLogPortPath must not be null. An empty value clears the path filter and the results and
		// only redraws the list; no search runs.
		if (sLogPortPath.isEmpty())
		{
			sorter.setPathFilter("");
			sorter.clear();
			refreshAdapter();
		}
		else
		{
			sorter.setPathFilter(sLogPortPath);
			sorter.setTypeFilter(sLocation);
			
			//is the search busy?
			if (isSearchBusy())
			{
				// Queued rather than started, because startSearch would drop the request while
				// searchOn is set. onSearchDone picks it up.
				pendingSearch = true;
			}
			else
			{
				// The sorter keyword, taken from SEARCHPATH, is kept; only the filters change.
				startSearch(sorter.getKeyword(),
						        sorter.getPathFilter());
			}
		}  // end if-else (sLogPortPath.isEmpty())
	}  // end method onKeywordSubmitted


	/**
	 * Displays a list in response to directory entry. 
	 * 
	 * @param oChoices - the list to display
	 * @param nMode - the play mode
	 */
	protected abstract void populateResults(List oChoices, PlayMode nMode);

	
	/**
	 * Performs operation prior to display a list in response to directory entry. 
	 * 
	 * @param oChoices - the list to display [nullable]
	 * @param bExplicit - is the list replaced with the search results?
	 * @param nMode - the play mode
	 */
	@Override
	protected final void playItems(List oChoices, boolean bExplicit, PlayMode nMode)
	{
		// A null list is neither filtered nor passed to populateResults. Only explicit lists are
		// replaced through filterHidden.
		if (null != oChoices)
		{
			if (bExplicit)
			{
				oChoices = filterHidden(oChoices);
			}
			
			populateResults(oChoices, nMode);
		}
	}  // end method playItems
	
	
	/**
	 * Performs operation in response to directory entry. 
	 * 
	 * @param oChoice - the selection made by the user
	 */
	protected abstract void onDirectoryEntered(DirectoryEntryResponse oChoice);


	/**
	 * Run the search described by the sorter.
	 * 
	 * @param oFileList - the file list sorter
	 */
	protected abstract void executeSearch(FileListSorter oFileList);
		
	
	/**
	 * Execute a file operation
	 * 
	 * @param eOp - the operation to execute 
	 * @return true if the operation was executed, false otherwise.
	 */
	@Override
	protected final boolean handleFileOperation(FileOperation eOp)
	{
		//this activity does not define file operations
		return false;
	}  // end method handleFileOperation


	/**
	 * Is this list capable of taking new items?
	 *
	 * @return true if the task can create a listing, otherwise false.
	 */
	@Override
	protected final boolean canCreateFile()
	{
		return false; // can't create file in this class
	}  // end method canCreateFile

	
	/**
	 * Perform the download of the thumbnail data.
	 *
	 * @param sPath - the keyword the request belongs to [nullable]
	 * @param sUrlTemp - the file URL
	 * @param sUsername - the username for the login [nullable]
	 * @param sPassword - the password for the user
	 * @return the thumbnail data
	 */
	@Override
	protected final byte[] downloadThumbnail(String sPath, String sUrlTemp, String sUsername, String sPassword)
	{
		// EMPTY_BYTES, not null, is returned when the request's keyword differs from the current
		// keyword text. This drops thumbnails queued by an earlier search. A null sPath becomes
		// empty, so it matches only when the current keyword text is null or empty.
		byte[] data = EMPTY_BYTES;  // the data
		
		// guard against null parameters
		sPath = (null == sPath) ? "" : sPath;
		
		// Check if the caller is the current search.
		if (!TextUtil.nonNullOrDefault(getKeywordText(), "", false).equals(sPath))
		{
			//not the current search, no data
		}
		else
		{
			data = fetchThumbnailData(sUsername, sPassword);
		}
		
		//return the data
		return data;
	}  // end method downloadThumbnail


	/**
	 * Messages are ignored in this screen.
	 * 
	 * @param sType - the type of message
	 * @param sMessage - the message [nullable]
	 */
	@Override
	public void onMessageReceived(String sType, String sMessage)
	{
		return;
	}  // end method onMessageReceived


	@Override
	public void onStepDone(int slot, int stepid, DownloadManager mgr)
	{
		super.onStepDone(slot,stepid,mgr);
	}


	@Override
	public void onStepError(int slot, int stepid, DownloadManager mgr)
	{
		super.onStepError(slot,stepid,mgr);
	}


	/**
	 * Apply a new sort order to the results.
	 *
	 * @param oOrder - the sort order
	 * @param bAscending - is the order ascending?
	 */
	@Override
	protected void reloadWithSort(SortOrder oOrder, boolean bAscending)
	{
		// Only the sort settings change. The current results are redrawn and no new search is
		// started.
		sorter.setSortMode(oOrder);
		sorter.setAscending(bAscending);
		refreshAdapter();
	}  // end method reloadWithSort

	
	/**
	 * Override method for the current activity.
	 */
	@Override
	protected void onContentViewChanged()
	{
		//bind the list to the adapter
	  resultAdapter.bindList(getCurrentContentView());
	}  // end method onContentViewChanged
	
	
	/**
	 * Override method for the current activity.
	 */
	@Override
	protected void onContentViewReset()
	{
		//bind the list to the adapter
	  resultAdapter.bindList(getCurrentContentView());
	}


	/**
	 * Perform operations when the refresh button has been clicked.
	 */
	@Override
	protected void onRefreshRequested()
	{
		// refresh the query result
		reloadSearch();
	}  // end method onRefreshRequested
		
			
	/**
	 * Performs operations required after a view mode is changed.
	 */
	@Override
	protected void onViewModeChanged()
	{
		//declare local variables
		ViewGroup vgContent = null;
		
		if (null != resultAdapter)
		{
			//get the current view container
			vgContent  = getCurrentContentView();
			
			//is the view null
			if (null != vgContent)
			{
	      // savedScrollPos is restored after bindList, once the view holds the adapter. Containers
	      // that are neither list nor grid are rebound without restoring.
	      int firstVisibleItem = savedScrollPos;
	      
	      //bind the list to the adapter
	      resultAdapter.bindList(vgContent);
	      
	      //is the view a list view?
	      if (vgContent instanceof ListView)
	      {
	      	//set the current selection
	      	((ListView) vgContent).setSelection(firstVisibleItem);
	      }
	      else if (vgContent instanceof GridView)
	      {
	      	//set the current selection
	      	((GridView) vgContent).setSelection(firstVisibleItem);
	      }
			}
		}
	}  // end method onViewModeChanged


	/**
	 * Are we in this state?
	 *
	 * @return the flag representing this state
	 */
	protected boolean isCanceled()
	{
	  return canceled;
	}  // end method isCanceled

	/**
	 * Perform the actions necessary after a search ends.
	 */
	protected void onSearchDone()
	{
		IoUtils.reportMessage(">>>>>> Search Done ..............");
  	
  	// A pending fetch wins over a pending search. When both are set, pendingSearch stays set and
  	// is handled only after the next search ends. The work is posted to the handler, so it starts
  	// after this callback returns, not inside it.
  	searchOn = Boolean.FALSE;
  	
  	// invoke the pending operation after the search ends. 
  	if (pendingFetch)
  	{
  		//no longer pending
  		pendingFetch = Boolean.FALSE;
  		
  		getHandler().post(new SearchStartRunnable(this));
  	}
  	else if (pendingSearch)
  	{
  		//no longer pending
  		pendingSearch = Boolean.FALSE;
  		
  		getHandler().post(new SearchRefreshRunnable(this));
  	}
	}  // end method onSearchDone

	/**
	 * Are we in this state?
	 *
	 * @return the flag representing this state
	 */
  protected boolean isLoading()
	{
		return loading;
	}  // end method isLoading
  
	protected void reloadAll()
	{
		loading = false; 
	
		super.showProgressDialog(new SearchDismissCancelListener(this));
	}  // end method reloadAll

	/**
	 * Perform the actions necessary after a fetch ends.
	 */
	protected void resetFetchState()
	{
		IoUtils.reportMessage(">>>>>> fetch Done ..............");
  	
  	fetchOn = Boolean.FALSE;
  	
  	canceled = Boolean.FALSE;
	}  // end method resetFetchState


	/**
	 * Request the current adapter that it needs to be refreshed.
	 */
	protected void refreshAdapter()
	{
		if (null != resultAdapter)
		{
		  resultAdapter.notifyDataSetChanged();
		}
	}  // end method refreshAdapter


	/**
	 * Refresh the list when a thumbnail has changed.
	 */
	@Override
	protected void onThumbnailChanged()
	{
		if (null != resultAdapter)
		{
		  resultAdapter.notifyDataSetChanged();
		}
	}  // end method onThumbnailChanged


	/**
	 * Reload the search result.
	 */
	void reloadSearch()
	{
		startSearch(sorter.getKeyword(), sorter.getPathFilter());
	}  // end method reloadSearch
	
	/**
	 * Launch a new search unless one is running.
	 */
	private void startSearch(String sKeyword, String sPath)
	{
		// A request is silently ignored while searchOn is set, and only onSearchDone clears
		// searchOn. A subclass whose search never reaches onSearchDone therefore blocks every
		// later search, including refresh and new intents. Old thumbnails and results are cleared
		// and the adapter redrawn before executeSearch runs. The sort settings are taken from the
		// current selection.
		if (!searchOn)
		{
		  //not in pending mode
		  pendingSearch = Boolean.FALSE;

		  //is searching on
		  searchOn = Boolean.TRUE;
		
		  //clear the current thumbnails
		  clearThumbnails();
		  
  		//clear the contents of the previous find
  		sorter.clear();
  		
  		//clear the items in the list
  		refreshAdapter(); 
  		
  		//set the ascending order
  		sorter.setAscending(isSelectedSortOrderAsc());
		
  		//set the sort mode
  		sorter.setSortMode(getSelectedSortBy());
  		
  		//set the keyword
  		sorter.setKeyword(sKeyword);
  		
  		//set the path
  		sorter.setPathFilter(sPath);
  		
  		//start the operation
  		executeSearch(sorter);
		}  // end if (!searchOn)	
	}  // end method startSearch

	/**
	 * Start a request in the parent activity.
	 */
	void refreshList(boolean bForce)
	{
		super.startRequest(bForce);
	}  // end method refreshList

	/**
	 * Start a fetch, or queue it while a search is busy.
	 */
	protected void requestFetch()
	{
		// While a search is busy, the fetch is deferred to onSearchDone instead of forcing a
		// request now.
		if (isSearchBusy())
		{
			pendingFetch = true;
		}
		else
		{
			refreshList(true);
		}
	}  // end method requestFetch

	/**
	 * Get the keyword of the search.
	 */
	protected String getSearchKeyword()
	{
		return sorter.getKeyword();
	}  // end method getSearchKeyword


	//**************************************************
	//* abstract methods
	//**************************************************

	/**
	 * Perform the action necessary to compress the selections.
	 *
	 * @param oChoices - the choices to compress
	 * @return the flag representing if the items have been compressed
	 */
	protected abstract boolean onMultiSelectCompress(List oChoices);

	/**
	 * Perform the action necessary to copy the selections.
	 * 
	 * @param oChoices - the items to copy
	 * @return the flag representing if the items have been copied
	 */
	protected abstract boolean onMultiSelectCopy(List oChoices);

	/**
	 * Perform the action necessary to move the selections.
	 * 
	 * @param oChoices - the items to move
	 * @return the flag representing if the items have been moved
	 */
	protected abstract boolean onMultiSelectCut(List oChoices);

	/**
	 * Perform the action necessary to delete the items.
	 * 
	 * @param oChoices - the items to delete
	 * @return the flag representing if the items have been deleted
	 */
	protected abstract boolean onMultiSelectDelete(List oChoices);

	/**
	 * Perform the action necessary to download the items.
	 * 
	 * @param oChoices - the items to download
	 * @return the flag representing if the items have been downloaded
	 */
	protected abstract boolean onMultiSelectDownload(List oChoices);

	/**
	 * Perform the action necessary to send the items.
	 * 
	 * @param oChoices - the items to send
	 * @return the flag representing if the items have been sent
	 */
	protected abstract boolean onMultiSelectSendFile(List oChoices);

	//**************************************************
	//* e n d  abstract methods
	//**************************************************

	/**
	 * Perform the action necessary to compress items.
	 * 
	 * @param oChoices - the items to compress
	 * @param bExplicit - is the operation explicit.
	 * @return the flag representing if the items have been compressed
	 */
	@Override
	protected final boolean onMultiSelectCompress(List oChoices, boolean bExplicit)
	{
		//declare local variables
		boolean	bResult	= Boolean.FALSE;
		
		//is the choices null
		if (null != oChoices)
		{
			//is the selection explicit?
			if (bExplicit)
			{
				//filter out the hidden
				oChoices = filterHidden(oChoices);
			}
			
			// All six multi-select wrappers follow this pattern. Null choices return false without
			// calling the subclass. Explicit selections are first replaced by filterHidden.
			bResult = onMultiSelectCompress(oChoices);		
		}
		
		//return the result
		return bResult;
	}  // end method onMultiSelectCompress

	/**
	 * Perform the action necessary to copy items.
	 * 
	 * @param oChoices - the items to copy
	 * @param bExplicit - is the operation explicit.
	 * @return the flag representing if the items have been copied
	 */
	@Override
	protected final boolean onMultiSelectCopy(List oChoices, boolean bExplicit)
	{
		//declare local variables
		boolean	bResult	= Boolean.FALSE;
		
		//is the choices null
		if (null != oChoices)
		{
			//is the selection explicit?
			if (bExplicit)
			{
				//filter out the hidden
				oChoices = filterHidden(oChoices);
			}
			
			bResult = onMultiSelectCopy(oChoices);		
		}
		
		//return the result
		return bResult;
	}  // end method onMultiSelectCopy


	/**
	 * Perform the action necessary to cut the items.
	 * 
	 * @param oChoices - the items to move
	 * @param bExplicit - is the operation explicit.
	 * @return the flag representing if the items have been moved
	 */
	@Override
	protected final boolean onMultiSelectCut(List oChoices, boolean bExplicit)
	{
		//declare local variables
		boolean	bResult	= Boolean.FALSE;
		
		//is the choices null
		if (null != oChoices)
		{
			//is the selection explicit?
			if (bExplicit)
			{
				//filter out the hidden
				oChoices = filterHidden(oChoices);
			}
			
			bResult = onMultiSelectCut(oChoices);		
		}
		
		//return the result
		return bResult;
	}  // end method onMultiSelectCut


	/**
	 * Perform the action necessary to delete the items.
	 * 
	 * @param oChoices - the items to delete
	 * @param bExplicit - is the operation explicit.
	 * @return the flag representing if the items have been deleted
	 */
	@Override
	protected final boolean onMultiSelectDelete(List oChoices, boolean bExplicit)
	{
		//declare local variables
		boolean	bResult	= Boolean.FALSE;
		
		//is the choices null
		if (null != oChoices)
		{
			//is the selection explicit?
			if (bExplicit)
			{
				//filter out the hidden
				oChoices = filterHidden(oChoices);
			}
			
			bResult = onMultiSelectDelete(oChoices);		
		}
		
		//return the result
		return bResult;
	}  // end method onMultiSelectDelete


	/**
	 * Perform the action necessary to download the items.
	 * 
	 * @param oChoices - the items to download
	 * @param bExplicit - is the operation explicit.
	 * @return the flag representing if the items have been downloaded
	 */
	@Override
	protected final boolean onMultiSelectDownload(List oChoices, boolean bExplicit)
	{
		//declare local variables
		boolean	bResult	= Boolean.FALSE;
		
		//is the choices null
		if (null != oChoices)
		{
			//is the selection explicit?
			if (bExplicit)
			{
				//filter out the hidden
				oChoices = filterHidden(oChoices);
			}
			
			bResult = onMultiSelectDownload(oChoices);		
		}
		
		//return the result
		return bResult;
	}  // end method onMultiSelectDownload


	/**
	 * Perform the action necessary to send the items.
	 * 
	 * @param oChoices - the items to send
	 * @param bExplicit - is the operation explicit.
	 * @return the flag representing if the items have been sent
	 */
	@Override
	protected final boolean onMultiSelectSendFile(List oChoices, boolean bExplicit)
	{
		//declare local variables
		boolean	bResult	= Boolean.FALSE;
		
		//is the choices null
		if (null != oChoices)
		{
			//is the selection explicit?
			if (bExplicit)
			{
				//filter out the hidden
				oChoices = filterHidden(oChoices);
			}
			
			bResult = onMultiSelectSendFile(oChoices);		
		}
		
		//return the result
		return bResult;
	}  // end method onMultiSelectSendFile

  protected Handler getSearchHandler()
  {
    return handler;
  }
  protected boolean isSearchOn()
  {
    return searchOn;
  }

	/**
	 * Is there an active operation in this activity or its parent?
	 *
	 * @return true if the activity needs to perform additional operations,
	 * otherwise false.
	 */
	@Override
	protected boolean hasActiveOperation()
	{
		// Subclass pending work counts as active even when the parent has none.
		return (super.hasActiveOperation() || hasPendingWork());
	}  // end method hasActiveOperation
	
	//**************************************************
	//* e n d  methods overriding
	//**************************************************

	/**
	 * Performs operations upon creation.
	 * 
	 * @param savedInstanceState - the prior state bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean bAdvanceSearch = false;
		
		super.onCreate(savedInstanceState);
		
        try
        {
                // If the display metrics cannot be read, density stays 0 and icon sizing falls
                // back to 1.0.
                density=getResources().getDisplayMetrics().density;
        }
        catch (Exception ex)
        {
                //ignore
        }

        hideSearchSummary();
		
		// Set window mode
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
    // keywordInput is used without a null check below, so the layout must contain this view.
    keywordInput = (EditText) findViewById(R.id.sflfilelist_keywordinput);

    lastKeyword = TextUtil.nonNullOrDefault(getKeywordText(), "", false);
    setupTitle(getSearchPattern(), new SearchStopClickListener(this), false);

		resultAdapter = new SearchResultListAdapter(this);

    // Get the search informations from intent and saved state
    Intent oIntent = getIntent();
    String sCacheID = null;
    String sKeyword = "";
    String sOrgKeyword = "";
    StringBuffer oBuffer = new StringBuffer();
    
    oBuffer.append(getResources().getString(R.string.searchpath))
           .append(TextUtil.nonNullOrDefault(getSearchPath(),"",true));
    // Saved state is used only when it contains SEARCHPATH; otherwise the intent extras are read.
    // SEARCHPATH becomes the sorter keyword and SEARCHKEYWORD the path filter. SEARCHORGKEYWORD
    // becomes the type filter and the text shown in the input.
    if (savedInstanceState!= null && savedInstanceState.containsKey("SEARCHPATH"))   // returning from multiselect.
    {
      sCacheID = savedInstanceState.getString("SEARCHPATH");

      sKeyword = savedInstanceState.getString("SEARCHKEYWORD");
      sOrgKeyword = savedInstanceState.getString("SEARCHORGKEYWORD");

      bAdvanceSearch = savedInstanceState.getBoolean("ADVANCESEARCH", false);
    }
    else if (oIntent!= null)                                                          // Launching in the first time.
    {
      sCacheID = oIntent.getStringExtra("SEARCHPATH");

      sKeyword = oIntent.getStringExtra("SEARCHKEYWORD");
      sOrgKeyword = oIntent.getStringExtra("SEARCHORGKEYWORD");
      bAdvanceSearch = oIntent.getBooleanExtra("ADVANCESEARCH", false);
    }  // end if-else (savedInstanceState!= null && savedInstanceState.containsKey("SEARCHPATH"))
    
    CheckBox oCheckBox = (CheckBox) findViewById(R.id.sflfilelist_searchadvancecheck);
    if (null != oCheckBox)
    {
      oCheckBox.setChecked(bAdvanceSearch);
    }  // end if (null != oCheckBox)
    
    // Clears the extra on the activity's intent, so later reads of SEARCHPATH from it return null.
    oIntent.putExtra("SEARCHPATH",(Serializable)null);

    if (sCacheID != null)
    {
      oBuffer.append(">")
             .append(sCacheID);

      addNavigationEntry(oBuffer.toString(), (View.OnClickListener)null);
    }  // end if (sCacheID != null)
    
		//set the keyword
    sorter.setKeyword(sCacheID);
    slideToNextView();
    // Only a non-empty SEARCHKEYWORD starts a search. Otherwise all three sorter fields are reset
    // to empty and an empty list is shown.
    if (sKeyword != null && !sKeyword.isEmpty())
    {
  		keywordInput.setText(sOrgKeyword);
  		
      sorter.setPathFilter(sKeyword);
      sorter.setTypeFilter(sOrgKeyword);
      sorter.setKeyword(sCacheID);

  		//clear the contents of the previous find
  		sorter.clear();
  		
      // start a new search based on the search keyword
      startSearch(sorter.getKeyword(), sorter.getPathFilter());
    }
    else
    {
      //initialize the textbox
      keywordInput.setText("");
      
      sorter.setPathFilter("");
      sorter.setTypeFilter("");
      sorter.setKeyword("");

      //clear the contents of the previous find
      sorter.clear();
      
      //show an empty list
      refreshAdapter();
    }
    
    // Bound after the sorter is set up, so the first bind sees either the search state or the
    // empty list.
    resultAdapter.bindList(getCurrentContentView());

    //construct the file list launcher
    fileListLauncher = new FileListLauncher(handler, this);

	}  // end method onCreate


	/**
	 * Performs additional operations when the activity is destroyed.
	 */
	@Override
	public void onDestroy()
	{
	  super.onDestroy();
	  
	  if (isSearchOn())
	  {
	  	//query the search state
	  	if (isSearchBusy())
	  	{
	  	}
	  }  // end if (isSearchOn())
	}  // end method onDestroy

	//**************************************************
	//* methods overriding (Activity)
	//**************************************************
	
	/**
	 * Handle the back button.
	 *
	 * @param keyCode - the code representing the key pressed
	 * @param oEvent - the keyboard event
	 * @return true if the keycode has been handled, otherwise false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent oEvent)
	{
		// The back key is always reported as handled, so super.onKeyDown never sees it. While a
		// search runs or after a cancel, nothing more happens; otherwise a fetch is requested.
		boolean bContinue = Boolean.TRUE;
	
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			IoUtils.reportMessage("SFLBaseFileSearchResultActivity : back key pressed");
			
			if (!handleBackPressed())
			{
		    // is the search on?
		    if (isSearchOn())
		    {
		      IoUtils.reportMessage(" m_bSearchOn true");
		      
		    	if (isSearchBusy())
		    	{
		    		Toast.makeText(this, 
		    						"cancel search",
								 Toast.LENGTH_LONG).show();
		    	}
		    }
		    else if (isCanceled())
		    {
		      IoUtils.reportMessage(" m_bCanceled true");
		    }
		    else
		    {
		    	//start a fetch
		    	requestFetch();
		    }
			}  // end if (!handleBackPressed())
		}
		else
		{
			bContinue = super.onKeyDown(keyCode, oEvent);
		}  // end if-else (KeyEvent.KEYCODE_BACK == keyCode)			
		
		//does the event need to be handled further
		return bContinue;
	}  // end method onKeyDown


	/**
	 * Performs operations when a new intent is delivered.
	 *
	 * @param oIntent - the new intent
	 */
	@Override
	public void onNewIntent(Intent oIntent)
	{
		String sCacheID = null;
		String sKeyword = null;
		String sCurrentKeyword = null;

		clearDirNavigation();
		addNavigationEntry(TextUtil.nonNullOrDefault(getSearchPath(), "", true), (View.OnClickListener)null);

		if (null != oIntent)
		{
			sCacheID = oIntent.getStringExtra("SEARCHPATH");
			// With the extra cleared, the same intent does not apply SEARCHPATH again.
			oIntent.putExtra("SEARCHPATH", (Serializable)null);
		}

		if (sCacheID != null)
		{
			addNavigationEntry(sCacheID, (View.OnClickListener)null);
		}

		//set the keyword
		sorter.setKeyword(sCacheID);

		sKeyword = oIntent.getStringExtra("SEARCHKEYWORD");
		sCurrentKeyword = TextUtil.nonNullOrDefault(getKeywordText(), "", true);
		if (sKeyword != null)
		{
			// Arguments follow the onCreate mapping: SEARCHPATH as keyword, SEARCHKEYWORD as path
			// filter. The request is dropped if a search is still running.
			startSearch(sCacheID, sKeyword);
		}

		lastKeyword.equals(sCurrentKeyword);
		lastKeyword = sCurrentKeyword;
	}  // end method onNewIntent


	/**
	 * Perform additional operations when the activity is paused.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
	}  // end method onPause
	
	
	/**
	 * Performs additional operations when the activity is resumed.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}
	

  /**
   * Performs operations as the activity exits.
   * 
   * @param outstate - the state that needs to be saved
   */
  @Override
  protected void onSaveInstanceState(Bundle outstate) 
  {
    //call super
    super.onSaveInstanceState(outstate);

    // These keys and their mapping must stay in step with the reads in onCreate.
    if (null != outstate)
    {
      //pass the path to the bundle
      outstate.putString("SEARCHPATH", sorter.getKeyword());

      //pass the keyword to the bundle
      outstate.putString("SEARCHKEYWORD", sorter.getPathFilter());
      outstate.putString("SEARCHORGKEYWORD", sorter.getTypeFilter());

      CheckBox oCheckBox = (CheckBox) findViewById(R.id.sflfilelist_searchadvancecheck);
      // ADVANCESEARCH is always written; a missing checkbox saves false.
      if (null != oCheckBox && oCheckBox.isChecked())
      {
        outstate.putBoolean("ADVANCESEARCH", true);
      }
      else
      {
        outstate.putBoolean("ADVANCESEARCH", false);
      }  // end if-else (null != oCheckBox && oCheckBox.isChecked())
    }  // end if (null != outstate)
  }  // end method onSaveInstanceState

	/**
	 * Return this activity's screen tag.
	 * 
	 * @return the screen tag
	 */
	@Override
	protected String getScreenTag()
	{
		return "filesearchresultactivity";
	}  // end method getScreenTag

	/// = = = = = = = = = = = = = = =
	///  E n d  methods overriding (Activity)
	/// = = = = = = = = = = = = = = =

	@Override
	protected int getCurrentTextStyle()
  {
    return R.style.navbar_normal_text;
  }

  /**
   * Marks the chosen directory as visited and restores the position of
   * the previously visited one.
   *
   * @param sSubPath - the chosen directory name [nullable]
   */
  @Override
  protected final void onDirectoryChosen(String sSubPath)
  {
    if (null != sSubPath)
    {
      List oCaches = sorter.getResults();
      if (null != oCaches)
      {
      	FileEntryResponse oTemp = null;
      	DirectoryEntryResponse oDirectoryTemp = null;
      	
        // Every non-null target is cast to DirectoryEntryResponse in one branch or the other. When
        // a directory is chosen, the results must hold only directory entries, or a
        // ClassCastException is thrown.
        for (NamedTarget oCT : (List<NamedTarget>)oCaches)
        {
          //is the cache null?
          if (null != oCT)
          {
            // get the file
            oTemp = oCT.getTarget();
            if (null != oTemp)
            {
              if (sSubPath.equals(oTemp.getName()) )
              {
              	oDirectoryTemp = (DirectoryEntryResponse)oTemp;
              	
                // 1073741883 serves as a marker position. The entry whose name equals sSubPath
                // gets it. Any other entry still holding it gets its stored entry id back. The
                // match branch runs first, so choosing the same name again keeps the marker.
                oDirectoryTemp.setPosition(1073741883);
              }
              else if (1073741883 == ((DirectoryEntryResponse)oTemp).getPosition())
              {
            		oDirectoryTemp = (DirectoryEntryResponse)oTemp;
            		
                // lookupId looks up the id stored by addFileRecord for this account, root,
                // keyword and name. addFileRecord treats a result of 0 or less as not found, so
                // the restored position can be non-positive.
                oDirectoryTemp.setPosition(StorageLocations.getInstance().lookupId(getApp().getAccountId(), 
                                getSearchRoot(), getKeywordText(),
                  								oTemp.getName()));
              }
            }  // end if (null != oTemp)
          }  // end if (null != oCT)
        }  // end for
      }  // end if (null != oCaches)
    }  // end if (null != sSubPath)
  }  // end method onDirectoryChosen

}
