/*
 * Turns a tree of row sets, where each row can carry related row sets for required and dependent
 * relationships, into one nested insert request and submits it to the schema's data provider.
 * execute walks the tree depth-first through the two visit overloads. These share the current row
 * set, insert description, insert row and the parent row and relationship as fields, and each
 * saves them on entry and restores them on exit so a nested call leaves its caller's view intact.
 * Each child row is connected to its parent row along the relationship it was reached through, and
 * printRowSet logs the same tree at FINEST level.
 */
package com.im.ijc.io.rdfimport;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFRelationship.Direction;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFInsertDescription;
import com.im.df.api.dml.DFInsertDescription.InsertRow;
import com.im.df.api.support.RowSetData;
import com.im.df.api.support.RowSetData.RelatedData;
import com.im.df.api.support.RowSetData.Row;
import com.im.df.api.util.DIFUtilities;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RdfImporter
{

	private static final Logger LOG = Logger.getLogger (RdfImporter.class.getName ());
	
	private static class BacklogEntry
	{
		private DFEntity relatedEntity;
		private DFRelationship.Direction relation;
		private Object relatedValue;
		private BacklogEntry backreference;
		private RowSetData rowSet;
		private Collection<Row> remainingRows;
	}

 	private DFSchema schema;
	private RowSetData rsd;
	private DFEnvironmentRO env;

	private BacklogEntry currentItem;

	private RowSetData currentRowSet;

	private DFInsertDescription insertDescription;
	private DFInsertDescription insertRowDesc;

	private InsertRow currentRow;
	private InsertRow backReference;

	private DFRelationship backRelation;

	
	private LinkedList <BacklogEntry> backlog = new LinkedList<BacklogEntry> ();

	/**
	 * The schema resolves the entity, field and relationship ids found in the row sets; rsd is the
	 * root of the tree and env is passed to the data provider on insert.
	 */
	public RdfImporter (DFSchema schema, RowSetData rsd, DFEnvironmentRO env)
	{
		super();
		this.schema = schema;
		this.rsd = rsd; 
		this.env = env;
	}


	public void printRowSet ()
	{
		printRowSet ("", rsd);
	}

	/**
	 * The first call creates the root description from the entity it is given, which is the root
	 * row set's entity when reached from execute; that call and every later one return a
	 * description made from that root, which is the object execute submits.
	 */
	private DFInsertDescription createInsertDescription (DFEntity target)
	{
		if (insertDescription == null)
		{
			insertDescription = DFInsertDescription.create (target);
		}

		return insertDescription.createDescription (target);
	}

	/**
	 * Recursively logs a row set: its entity, its row count, each row's values, then each required
	 * and dependent relation of the row with its related row set printed one tab deeper; j numbers
	 * a row's relations across both groups without resetting.
	 */
	void printRowSet (String prefix, RowSetData rs)
	{

		LOG.log (Level.FINEST, "{0}Insert into entity: {1}", new Object [] { prefix, getEntity (rs.getEntityID ()) } );
		LOG.log (Level.FINEST, "{0}Rows: {1}", new Object [] { prefix, rs.getData ().getRowList ().size () } );

		RowSetData.RowData rowData = rs.getData ();
		Iterator iter = rowData.getRowList ().iterator ();
		int i = 1;

		DFEntity rsEntity = getEntity (rs.getEntityID ());

		while (iter.hasNext ())
		{
			LOG.log (Level.FINEST, "{0}Row#{1}", new Object [] { prefix, i } );
			Row rd = (Row) iter.next ();

			LOG.log (Level.FINEST, "{0}Values: {1}", new Object [] { prefix, rd.getValues () } );

			int j = 1;

			Iterator iter2 = rd.getRequireds ().values ().iterator ();

			while (iter2.hasNext ())
			{

				RowSetData.RelatedData relD = (RowSetData.RelatedData) iter2.next ();

				DFRelationship rel = schema.getRelationships ().findItemById (relD.getRelationshipID ());

				DFEntity otherEntity;

				// The other entity is whichever end of the relationship is not this row set's
				// entity: if the forward source is this entity the destination is taken, otherwise
				// the source.
				if (rel.getForward ().getSrcField ().getEntity () == rsEntity)
				{
					otherEntity = rel.getForward ().getDestField ().getEntity ();
				}
				else
				{
					otherEntity = rel.getForward ().getSrcField ().getEntity ();
				}

				LOG.log (Level.FINEST, "{0}Required data #{1} MyField={2} OtherField={3} Rel={4}",
					new Object [] { prefix
									, j
									, getField (otherEntity, relD.getMyFieldID ()).getName ()
									, getField (rsEntity, relD.getOtherFieldID ()).getName ()
									, rel.getName () } );

				printRowSet (prefix + "\t", relD.getRows ());
				j++;
			}


			iter2 = rd.getDependents ().values ().iterator ();

			while (iter2.hasNext ())
			{

				RowSetData.RelatedData relD = (RowSetData.RelatedData) iter2.next ();

				DFRelationship rel = schema.getRelationships ().findItemById (relD.getRelationshipID ());

				DFEntity otherEntity;

				if (rel.getForward ().getSrcField ().getEntity () == rsEntity)
				{
					otherEntity = rel.getForward ().getDestField ().getEntity ();
				}
				else
				{
					otherEntity = rel.getForward ().getSrcField ().getEntity ();
				}

				LOG.log (Level.FINEST, "{0}Dependent data #{1} MyField={2} OtherField={3} Rel={4}",
					new Object [] { prefix
									, j
									, getField (otherEntity, relD.getMyFieldID ()).getName ()
									, getField (rsEntity, relD.getOtherFieldID ()).getName ()
									, rel.getName () } );

				printRowSet (prefix + "\t", relD.getRows ());
				j++;
			}

			i++;
		}
	}

	/**
	 * visit must run first, because insertDescription stays null until the first row set is
	 * visited; the whole request is then inserted in one call.
	 */
	public void execute ()
	{

		visit (rsd);

		schema.getDataProvider ().insert (insertDescription, env);

	}


	/**
	 * Restoring currentRowSet and insertRowDesc at the end lets a nested row set be visited from
	 * inside a row of this one, after which the next outer row is again added to the outer
	 * entity's description.
	 */
	protected void visit (RowSetData newRowSet)
	{
		RowSetData save = currentRowSet;
		DFInsertDescription savedInsert = insertRowDesc;

		currentRowSet = newRowSet;

		LOG.log (Level.FINEST, "Processing rowset: {0}", getEntity (currentRowSet.getEntityID ()).getName ());

		insertRowDesc = createInsertDescription (getEntity (currentRowSet.getEntityID ()));
		insertRowDesc.setLock (currentRowSet.getLock ());
		// getField returns null for a null id, so a row set without a lookup field id gets a null
		// lookup field.
		insertRowDesc.setLookupField (getField (getEntity (currentRowSet.getEntityID ()), currentRowSet.getLookupFieldID ()));

		for (Row oneRow : newRowSet.getData ().getRowList ())
		{
			visit (oneRow);
		}

		currentRowSet = save;
		insertRowDesc = savedInsert;

	}

	protected void visit (Row currentRow)
	{

		InsertRow savedPrevRow = backReference;
		DFRelationship savedPrevRelation = backRelation;
		InsertRow savedCurrentRow = this.currentRow;
		// The new insert row is kept in the field so the loop below can make it the parent of each
		// related row set; the caller's row is put back at the end.
		this.currentRow = insertRowDesc.insertRow (currentRow.getValues ());

		LOG.log (Level.FINEST, "Processing row: {0}", currentRow.getValues ().get (getEntity (currentRowSet.getEntityID ()).getIdField ().getId ()));

		// Root rows have no parent row or relation and stay unconnected; a child row is connected
		// in the direction DIFUtilities finds for backRelation starting from the parent row's
		// target entity.
		if (backRelation != null && backReference != null)
		{
			Direction dir = DIFUtilities.findDirectionFromOrigin (backRelation, backReference.getInsertion ().getTargetEntity ());
			LOG.log (Level.FINEST, "Connecting to: {0}", backReference.getInsertion ().getTargetEntity ().getName ());
			backReference.connectRow (dir, this.currentRow);
		}

		Map<String, RelatedData> requireds = currentRow.getRequireds ();
		Map<String, RelatedData> dependents = currentRow.getDependents ();

		LOG.log (Level.FINEST, "Required relations: {0}", requireds.keySet ());
		LOG.log (Level.FINEST, "Dependent relations: {0}", dependents.keySet ());

		// Entries are removed from the front, so all required relations are visited before any
		// dependent one, each group in its map's iteration order.
		LinkedList<Map.Entry<String, RelatedData>> processStack = new LinkedList<Map.Entry<String, RelatedData>> ();

		processStack.addAll (requireds.entrySet ());
		processStack.addAll (dependents.entrySet ());

		while (!processStack.isEmpty ())
		{

			Map.Entry<String, RelatedData> entry = processStack.removeFirst ();
			RelatedData rd = entry.getValue ();
			String relId = entry.getKey ();

			DFRelationship rel = getRelationship (relId);

			RowSetData subrows = rd.getRows ();

			List<Row> subrowData = subrows.getData ().getRowList ();

			LOG.log (Level.FINEST, "Adding related row info for relation: {0}", rel.getName ());
			LOG.log (Level.FINEST, "Total Rows: {0}", subrowData.size ());

			// backRelation differs for each entry, which is why the parent row and relation are
			// set inside the loop before each related row set is visited.
			backReference = this.currentRow;
			backRelation = rel;

			visit (subrows);
			
			LOG.log (Level.FINEST, "Returned to: {0}", insertRowDesc.getTargetEntity ().getName ());

		}

		// Putting the three fields back returns the enclosing row set loop to its own parent link,
		// so the next sibling row connects to the same parent.
		this.currentRow = savedCurrentRow;
		backReference = savedPrevRow;
		backRelation = savedPrevRelation;


	}

	private DFEntity getEntity (String id)
	{
		return schema.getEntities ().findItemById (id);
	}

	private DFField getField (DFEntity en, String id)
	{
		return id == null ? null : en.getFields ().findItemById (id);
	}
	
	private DFRelationship getRelationship (String id)
	{
		return schema.getRelationships ().findItemById (id);
	}
}
