/*
 * Binds one page per station for the player's pager: name, shared now-playing text and an image.
 * One position at a time can carry an album URL with a click action, and that page shows the album
 * instead of the station image. Callers change the album through setAlbumData and rebind the page
 * themselves when it returns true, while the stations setter redraws everything.
 */
package de.garmemex.hitradioffh.player

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.repository.StationEntity

/**
 * Station pages of the player's pager: the station's cover, or the album cover / display ad set
 * for one page by setAlbumData.
 */
class StationAdapter(private val requestBuilder: RequestBuilder<Bitmap>) :
    RecyclerView.Adapter<StationAdapter.StationViewHolder>() {

    /**
     * Any assignment redraws all pages, even with an equal list, so PlayerFragment.render assigns
     * only when the list differs.
     */
    var stations: List<StationEntity> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var nowPlaying: String? = null
    /**
     * Album state for a single page; albumPosition null means no page shows an album.
     */
    private var albumPosition: Int? = null
    private var albumUrl: String? = null
    private var albumClickAction: (() -> Unit)? = null

    /** Returns true when the album data changed, so the caller redraws the page. */
    fun setAlbumData(position: Int?, url: String?, onShow: (() -> Unit)?, onClick: (() -> Unit)? = null): Boolean {
        if (position == albumPosition && url == albumUrl) return false
        albumPosition = position
        albumUrl = url
        albumClickAction = onClick
        if (url != null) onShow?.invoke()
        return true
    }

    class StationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.stationCover)
        val name: TextView = view.findViewById(R.id.stationName)
        val nowPlaying: TextView = view.findViewById(R.id.stationNowPlaying)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        StationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_station, parent, false))

    override fun getItemCount() = stations.size

    override fun onBindViewHolder(holder: StationViewHolder, position: Int) {
        val station = stations[position]
        // Pages other than albumPosition always fall back to the station image.
        val album = albumUrl?.takeIf { position == albumPosition }
        holder.name.text = station.name
        holder.nowPlaying.text = nowPlaying
        // Set on every bind; a click only acts when this page shows the album.
        holder.cover.setOnClickListener { if (album != null) albumClickAction?.invoke() }
        // Each bind loads on a clone of the shared builder; failures with an exception are logged,
        // and false lets Glide continue its default failure handling.
        requestBuilder.clone().load(album ?: station.image).listener(object : RequestListener<Bitmap> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                e?.let(GlideErrorLogger)
                return false
            }

            override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean) = false
        }).into(holder.cover)
    }
}
