/*
 * Lists stored server addresses and lets the user add, pick or remove one. Every edit reads
 * configManage.serverList, changes it, assigns it back and then calls reloadView, which rebuilds
 * the adapter from the list's keys. Tapping a row stores its address in selectServer and finishes
 * with RESULT_OK. A long press removes that address.
 */
package com.zalroria.antigoo.ui

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.widget.TextView
import com.zalroria.antigoo.ConfigManage
import com.zalroria.antigoo.R
import com.zalroria.antigoo.databinding.ActivityServersBinding
import miveren.hlibs.android.activity.HActivity
import miveren.hlibs.android.dialog.InputDialog
import miveren.hlibs.android.list.LazyCardViewAdapter

class ServerActivity : HActivity() {
    lateinit var bindingLayout: ActivityServersBinding
    lateinit var adapter : LazyCardViewAdapter<String>
    lateinit var configManage: ConfigManage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindingLayout = ActivityServersBinding.inflate(layoutInflater)
        setContentView(bindingLayout.root)
        setSupportActionBar(bindingLayout.toolbar)
        configManage = ConfigManage(this)

        // Clearing the title and navigation icon leaves the toolbar with no back button.
        supportActionBar?.title = null
        bindingLayout.toolbar.navigationIcon = null
        bindingLayout.iconAdd.setOnClickListener {
            InputDialog.Input(this, "Add your server", "https://", {
                val config = configManage.serverList
                config.put(it, "true")
                // The edited list is assigned back so the change is stored, and the removal path
                // follows the same order.
                configManage.serverList = config
                reloadView()
                return@Input true
            })
        }

        adapter = LazyCardViewAdapter(R.layout.item_channel_log) {
            view, _, server ->
            view.findViewById<TextView>(R.id.textView).text = server
            // The tag is reset on each bind, so both listeners read the address the view shows
            // now, even when the view has been recycled.
            view.tag = server
            view.setOnClickListener {
                val address = it.tag as String
                configManage.selectServer = address
                // Tells the launching activity that a server was chosen before this screen closes.
                setResult(Activity.RESULT_OK)
                finish()
            }
            view.setOnLongClickListener {
                val address = it.tag as String
                val config = configManage.serverList
                config.remove(address)
                configManage.serverList = config
                reloadView()
                return@setOnLongClickListener true
            }
        }
        bindingLayout.recyclerView.adapter = adapter
        reloadView()

    }

    /**
     * Clears and refills mDataset, then notifyDataSetChanged redraws every row. It runs once at
     * startup and after each add or remove.
     */
    fun reloadView() {
        adapter.mDataset.clear()
        // Order follows the stored list's key order.
        for(server in configManage.serverList.keys())adapter.mDataset.add(server)
        adapter.notifyDataSetChanged()
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_servers, menu)
        return true
    }

    companion object

}
