/*
 * Lists security protocols with icon text, name, description, point bonus and an enabled or
 * disabled badge. onBindViewHolder passes each protocol, its position and the adapter's manage
 * listener to the static holder, which also decides whether the manage button appears. The button
 * shows only for five fixed protocol ids and only when a listener has been set. In that case it
 * gets a symbol per id and reports the protocol with its bind-time position.
 */
package com.telnelor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.models.SecurityProtocol;

import java.util.List;

public class SecurityProtocolAdapter extends RecyclerView.Adapter<SecurityProtocolAdapter.ProtocolViewHolder> {
    
    public interface OnProtocolManageListener {
        void onProtocolManage(SecurityProtocol protocol, int position);
    }
    
    /**
     * May be null; getItemCount then reports zero, so onBindViewHolder never indexes it.
     */
    private List<SecurityProtocol> protocols;
    private OnProtocolManageListener manageListener;
    
    public SecurityProtocolAdapter(List<SecurityProtocol> protocols) {
        this.protocols = protocols;
    }
    
    /**
     * Setting the listener does not rebind rows. Buttons already bound keep the visibility and
     * listener chosen at their last bind until notifyDataSetChanged or a rebind.
     */
    public void setOnProtocolManageListener(OnProtocolManageListener listener) {
        this.manageListener = listener;
    }
    
    @Override
    public ProtocolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_security_protocol, parent, false);
        return new ProtocolViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(ProtocolViewHolder holder, int position) {
        SecurityProtocol protocol = protocols.get(position);
        // The position is the one at bind time. If rows move without a rebind, the manage callback
        // reports the old index.
        holder.bind(protocol, position, manageListener);
    }
    
    @Override
    public int getItemCount() {
        return protocols != null ? protocols.size() : 0;
    }
    
    /**
     * Replaces the reference, null included, and rebinds all rows.
     */
    public void updateProtocols(List<SecurityProtocol> newProtocols) {
        this.protocols = newProtocols;
        notifyDataSetChanged();
    }
    
    /**
     * The holder is static, so the listener arrives as a bind argument instead of being read from
     * the adapter.
     */
    static class ProtocolViewHolder extends RecyclerView.ViewHolder {
        private TextView protocolIcon;
        private TextView protocolName;
        private TextView protocolDescription;
        private TextView protocolStatus;
        private TextView protocolPoints;
        private TextView protocolManageButton;
        
        public ProtocolViewHolder(View itemView) {
            super(itemView);
            protocolIcon = itemView.findViewById(R.id.protocolIcon);
            protocolName = itemView.findViewById(R.id.protocolName);
            protocolDescription = itemView.findViewById(R.id.protocolDescription);
            protocolStatus = itemView.findViewById(R.id.protocolStatus);
            protocolPoints = itemView.findViewById(R.id.protocolPoints);
            protocolManageButton = itemView.findViewById(R.id.protocolManageButton);
        }
        
        public void bind(SecurityProtocol protocol, int position, OnProtocolManageListener manageListener) {
            protocolIcon.setText(protocol.getIcon());
            protocolName.setText(protocol.getName());
            protocolDescription.setText(protocol.getDescription());
            // For example, 10 points show as "+10pts".
            protocolPoints.setText("+" + protocol.getPoints() + "pts");
            
            // Set status
            if (protocol.isEnabled()) {
                // Text, badge background and text color switch together on isEnabled.
                protocolStatus.setText("ENABLED");
                protocolStatus.setBackgroundResource(R.drawable.status_enabled_background);
                protocolStatus.setTextColor(itemView.getContext().getResources().getColor(R.color.status_enabled_text));
            } else {
                protocolStatus.setText("DISABLED");
                protocolStatus.setBackgroundResource(R.drawable.status_disabled_background);
                protocolStatus.setTextColor(itemView.getContext().getResources().getColor(R.color.status_disabled_text));
            }
            
            // Show manage button only for manageable protocols when a listener is set
            if ((protocol.getProtocolId().equals("e2e_encryption") || 
                protocol.getProtocolId().equals("tor_network") ||
                protocol.getProtocolId().equals("anonymous_mode") ||
                protocol.getProtocolId().equals("metadata_protection") ||
                protocol.getProtocolId().equals("ephemeral_messaging")) && manageListener != null) {
                
                // Reached only when the id equals one of the five strings exactly and
                // manageListener is non-null.
                protocolManageButton.setVisibility(View.VISIBLE);
                
                // Set appropriate button icon for each protocol
                switch (protocol.getProtocolId()) {
                    case "e2e_encryption":
                        protocolManageButton.setText("\u2699\ufe0f"); // Gear icon
                        break;
                    case "tor_network":
                        protocolManageButton.setText("\ud83c\udf10"); // Globe icon
                        break;
                    case "anonymous_mode":
                        protocolManageButton.setText("\ud83d\udc64"); // Person icon
                        break;
                    case "metadata_protection":
                        protocolManageButton.setText("\ud83d\udee1\ufe0f"); // Shield icon
                        break;
                    case "ephemeral_messaging":
                        protocolManageButton.setText("\u23f0"); // Clock icon
                        break;
                    default:
                        protocolManageButton.setText("\u2699\ufe0f");
                        break;
                }
                
                // The lambda captures this bind's protocol and position and replaces any listener
                // left from a previous bind of this holder.
                protocolManageButton.setOnClickListener(v -> manageListener.onProtocolManage(protocol, position));
            } else {
                // Hidden for every other id or when no listener is set. A click listener from an
                // earlier bind stays attached, but a GONE view takes no taps.
                protocolManageButton.setVisibility(View.GONE);
            }
        }
    }
}
